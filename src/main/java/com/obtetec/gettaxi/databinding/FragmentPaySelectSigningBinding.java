/*
 * Gives typed access to the fragment_pay_select_signing layout. Its ConstraintLayout root holds a
 * completion button, a discount LinearLayout and ListView, a TabLayout with a ViewPager2, and two
 * plain Views for lines above and below the tabs. inflate produces the tree and defers to bind,
 * which resolves all seven children by id before constructing the binding, so an instance only
 * exists once every field is non-null. Callers that already own an inflated view can call bind
 * directly.
 */
package com.obtetec.gettaxi.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.view.MtaxiButton;

public final class FragmentPaySelectSigningBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final MtaxiButton btnComplete;

  @NonNull
  public final LinearLayout layoutDiscountContent;

  @NonNull
  public final ListView listDiscount;

  @NonNull
  public final TabLayout tabLayout;

  @NonNull
  public final ViewPager2 viewPager;

  @NonNull
  public final View viewTabBottomLine;

  @NonNull
  public final View viewTabTopLine;

  public FragmentPaySelectSigningBinding(@NonNull ConstraintLayout rootView,
      @NonNull MtaxiButton btnComplete, @NonNull LinearLayout layoutDiscountContent,
      @NonNull ListView listDiscount, @NonNull TabLayout tabLayout,
      @NonNull ViewPager2 viewPager, @NonNull View viewTabBottomLine,
      @NonNull View viewTabTopLine) {
    this.rootView = rootView;
    this.btnComplete = btnComplete;
    this.layoutDiscountContent = layoutDiscountContent;
    this.listDiscount = listDiscount;
    this.tabLayout = tabLayout;
    this.viewPager = viewPager;
    this.viewTabBottomLine = viewTabBottomLine;
    this.viewTabTopLine = viewTabTopLine;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPaySelectSigningBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing a null parent means the root gets no layout parameters from a container; use the
    // three-argument overload when the view will live inside a known ViewGroup.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPaySelectSigningBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_pay_select_signing, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPaySelectSigningBinding bind(@NonNull View rootView) {
    // Look up each required child in turn; the first one missing is reported by its id.
    int id;
    // The labelled block lets every failed lookup leave with a single break, and id still holds
    // the id that just failed, so the code after the block can name it. For example, if
    // btn_complete is found but layout_discount_content is not, id equals
    // R.id.layout_discount_content when control reaches the throw.
    missingId: {
      id = R.id.btn_complete;
      MtaxiButton btnComplete = ViewBindings.findChildViewById(rootView, id);
      if (btnComplete == null) {
        break missingId;
      }

      id = R.id.layout_discount_content;
      LinearLayout layoutDiscountContent = ViewBindings.findChildViewById(rootView, id);
      if (layoutDiscountContent == null) {
        break missingId;
      }

      id = R.id.list_discount;
      ListView listDiscount = ViewBindings.findChildViewById(rootView, id);
      if (listDiscount == null) {
        break missingId;
      }

      id = R.id.tabLayout;
      TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.viewPager;
      ViewPager2 viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      id = R.id.view_tab_bottom_line;
      View viewTabBottomLine = ViewBindings.findChildViewById(rootView, id);
      if (viewTabBottomLine == null) {
        break missingId;
      }

      id = R.id.view_tab_top_line;
      View viewTabTopLine = ViewBindings.findChildViewById(rootView, id);
      if (viewTabTopLine == null) {
        break missingId;
      }

      // Reached only after all seven lookups succeed; the cast throws ClassCastException if the
      // layout's root is not a ConstraintLayout.
      return new FragmentPaySelectSigningBinding((ConstraintLayout) rootView, btnComplete,
          layoutDiscountContent, listDiscount, tabLayout, viewPager, viewTabBottomLine,
          viewTabTopLine);
    }
    // getResourceName turns the numeric id into its full resource name of package, type and entry,
    // so the message reads like the id written in the layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
