/*
 * Binding with no view fields whose getRoot always throws, reporting a missing root from a merge
 * tag.
 */
package com.obtetec.gettaxi.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class MenuCouponFragmentPastBinding implements ViewBinding {

  @Override
  @NonNull
  public View getRoot() {
    throw new NullPointerException("missing root view specified by <merge/> tag");
  }
}
