/*
 * Moves the spanned text's baseline by a multiple of the font ascent.
 */
package com.renmenia.followchannel;

import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class BaselineShiftSpan extends MetricAffectingSpan 
{
  double baselineRatio = 1.5;
  public BaselineShiftSpan(){}
  public BaselineShiftSpan(double baseline) {baselineRatio = baseline;}
  /**
   * ascent() is negative, so the default 1.5 with an ascent of -20 adds -30 and raises the text.
   */
  @Override public void updateDrawState(TextPaint tp) {tp.baselineShift += (int) (tp.ascent() * baselineRatio );}
  @Override public void updateMeasureState(TextPaint tp) {tp.baselineShift += (int) (tp.ascent() * baselineRatio );}
}
