/*
 * Binds the fragment_pay_select_signing_list layout, whose ConstraintLayout root holds two
 * LinearLayouts used as call buttons, a nested ConstraintLayout, a ClickableRecyclerView and three
 * TextViews. Control runs from inflate, which builds the tree without letting the inflater attach
 * it, to bind. bind finds the seven children by id in a fixed order and only then builds the
 * binding. The fields are final and set once in the constructor, so a binding always reflects the
 * tree it was made from, and a new tree needs a new bind call.
 */
package com.obtetec.gettaxi.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obtetec.gettaxi.R;
import com.obtetec.util.ClickableRecyclerView;

public final class FragmentPaySelectSigningListBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout btnCallPrepayTaxi;

  @NonNull
  public final LinearLayout btnCallTaxi;

  @NonNull
  public final ConstraintLayout layoutCallTaxi;

  @NonNull
  public final ClickableRecyclerView listSigning;

  @NonNull
  public final TextView textCallTaxi;

  @NonNull
  public final TextView textPointNoneRecord;

  @NonNull
  public final TextView textTitle;

  public FragmentPaySelectSigningListBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout btnCallPrepayTaxi, @NonNull LinearLayout btnCallTaxi,
      @NonNull ConstraintLayout layoutCallTaxi, @NonNull ClickableRecyclerView listSigning,
      @NonNull TextView textCallTaxi, @NonNull TextView textPointNoneRecord,
      @NonNull TextView textTitle) {
    this.rootView = rootView;
    this.btnCallPrepayTaxi = btnCallPrepayTaxi;
    this.btnCallTaxi = btnCallTaxi;
    this.layoutCallTaxi = layoutCallTaxi;
    this.listSigning = listSigning;
    this.textCallTaxi = textCallTaxi;
    this.textPointNoneRecord = textPointNoneRecord;
    this.textTitle = textTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPaySelectSigningListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPaySelectSigningListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_pay_select_signing_list, parent, false);
    // The view is added to parent before bind runs, but bind searches only beneath root, so the
    // lookups give the same result whether or not the view is attached.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPaySelectSigningListBinding bind(@NonNull View rootView) {
    // Look up each required child in turn; the first one missing is reported by its id.
    int id;
    // Lookup order decides which id is reported: if both btn_call_taxi and text_title are absent,
    // the break happens at btn_call_taxi and text_title is never searched.
    missingId: {
      id = R.id.btn_call_prepay_taxi;
      LinearLayout btnCallPrepayTaxi = ViewBindings.findChildViewById(rootView, id);
      if (btnCallPrepayTaxi == null) {
        break missingId;
      }

      id = R.id.btn_call_taxi;
      LinearLayout btnCallTaxi = ViewBindings.findChildViewById(rootView, id);
      if (btnCallTaxi == null) {
        break missingId;
      }

      id = R.id.layout_call_taxi;
      ConstraintLayout layoutCallTaxi = ViewBindings.findChildViewById(rootView, id);
      if (layoutCallTaxi == null) {
        break missingId;
      }

      id = R.id.list_signing;
      ClickableRecyclerView listSigning = ViewBindings.findChildViewById(rootView, id);
      if (listSigning == null) {
        break missingId;
      }

      id = R.id.text_call_taxi;
      TextView textCallTaxi = ViewBindings.findChildViewById(rootView, id);
      if (textCallTaxi == null) {
        break missingId;
      }

      id = R.id.text_point_none_record;
      TextView textPointNoneRecord = ViewBindings.findChildViewById(rootView, id);
      if (textPointNoneRecord == null) {
        break missingId;
      }

      id = R.id.text_title;
      TextView textTitle = ViewBindings.findChildViewById(rootView, id);
      if (textTitle == null) {
        break missingId;
      }

      // The nested layout_call_taxi and the root are both ConstraintLayouts. Only the root comes
      // from the cast, which fails with ClassCastException if the layout's top element has another
      // type.
      return new FragmentPaySelectSigningListBinding((ConstraintLayout) rootView,
          btnCallPrepayTaxi, btnCallTaxi, layoutCallTaxi, listSigning, textCallTaxi,
          textPointNoneRecord, textTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // An exception is thrown instead of returning null, so callers never receive a partly filled
    // binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
