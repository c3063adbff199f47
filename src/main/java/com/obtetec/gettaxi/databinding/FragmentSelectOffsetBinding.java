/*
 * Binds the fragment_select_offset layout: a LinearLayout root containing a cancel button of type
 * MtaxiButton and a ClickableRecyclerView. Both inflate overloads end in bind, which resolves the
 * two children by id and then builds the immutable binding. bind is also the entry point for a
 * view tree inflated elsewhere.
 */
package com.obtetec.gettaxi.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.ClickableRecyclerView;

public final class FragmentSelectOffsetBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final MtaxiButton btnOffsetCancel;

  @NonNull
  public final ClickableRecyclerView recyclerOffset;

  public FragmentSelectOffsetBinding(@NonNull LinearLayout rootView,
      @NonNull MtaxiButton btnOffsetCancel, @NonNull ClickableRecyclerView recyclerOffset) {
    this.rootView = rootView;
    this.btnOffsetCancel = btnOffsetCancel;
    this.recyclerOffset = recyclerOffset;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSelectOffsetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSelectOffsetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach, so the caller decides whether to attach; parent, if
    // given, still supplies layout parameters for the root.
    View root = inflater.inflate(R.layout.fragment_select_offset, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSelectOffsetBinding bind(@NonNull View rootView) {
    // Look up each required child in turn; the first one missing is reported by its id.
    int id;
    missingId: {
      id = R.id.btn_offset_cancel;
      MtaxiButton btnOffsetCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnOffsetCancel == null) {
        break missingId;
      }

      id = R.id.recycler_offset;
      ClickableRecyclerView recyclerOffset = ViewBindings.findChildViewById(rootView, id);
      if (recyclerOffset == null) {
        break missingId;
      }

      // Reached only when both lookups succeeded. If the root is not a LinearLayout, the cast
      // throws ClassCastException instead of the missing-view exception.
      return new FragmentSelectOffsetBinding((LinearLayout) rootView, btnOffsetCancel,
          recyclerOffset);
    }
    // id is the value set just before the failing lookup, so a missing recycler_offset produces a
    // message naming recycler_offset, not btn_offset_cancel.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
