/*
 * Holds typed references to the views of the fragment_menu_invite_qry layout: a LinearLayout root,
 * a RecyclerView and a TextView. Both inflate overloads build the view tree and hand it to bind.
 * bind looks up each child by id, casts the root and returns an instance whose fields never change
 * afterwards. bind can also be called directly on a tree inflated elsewhere, as long as its root
 * is a LinearLayout.
 */
package com.obtetec.gettaxi.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obtetec.gettaxi.R;

public final class FragmentMenuInviteQryBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final RecyclerView list;

  @NonNull
  public final TextView textMsg;

  public FragmentMenuInviteQryBinding(@NonNull LinearLayout rootView, @NonNull RecyclerView list,
      @NonNull TextView textMsg) {
    this.rootView = rootView;
    this.list = list;
    this.textMsg = textMsg;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMenuInviteQryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMenuInviteQryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation always passes false, so the inflater never attaches the view itself. Here parent
    // only supplies layout parameters; the view is added by hand below when attachToParent is
    // true.
    View root = inflater.inflate(R.layout.fragment_menu_invite_qry, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMenuInviteQryBinding bind(@NonNull View rootView) {
    // Look up each required child in turn; the first one missing is reported by its id.
    int id;
    missingId: {
      id = R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.text_msg;
      TextView textMsg = ViewBindings.findChildViewById(rootView, id);
      if (textMsg == null) {
        break missingId;
      }

      return new FragmentMenuInviteQryBinding((LinearLayout) rootView, list, textMsg);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
