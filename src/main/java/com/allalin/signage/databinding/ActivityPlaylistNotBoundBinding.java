/*
 * Inflates the activity_playlist_not_bound layout and exposes six of its child views as final
 * fields. Either inflate overload builds the view tree and hands its root to bind, which resolves
 * every required child by ID. A missing child aborts with a NullPointerException naming that
 * view's resource. The private constructor means instances come only from these static factories.
 */
package com.allalin.signage.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.allalin.signage.R;

public final class ActivityPlaylistNotBoundBinding implements ViewBinding {
  /**
   * Returned by getRoot. bind casts the view it receives to LinearLayout, so a root of any other
   * type fails with ClassCastException.
   */
  private final LinearLayout rootView;

  public final TextView internetNotAvailableTxtV;

  public final Button openSettingBtn;

  public final RecyclerView recyclerview;

  public final RecyclerView screenCodeRV;

  public final TextView screenNotBoundTxt;

  public final TextView welcomeTxtV;

  private ActivityPlaylistNotBoundBinding(LinearLayout rootView,
      TextView internetNotAvailableTxtV, Button openSettingBtn, RecyclerView recyclerview,
      RecyclerView screenCodeRV, TextView screenNotBoundTxt, TextView welcomeTxtV) {
    this.rootView = rootView;
    this.internetNotAvailableTxtV = internetNotAvailableTxtV;
    this.openSettingBtn = openSettingBtn;
    this.recyclerview = recyclerview;
    this.screenCodeRV = screenCodeRV;
    this.screenNotBoundTxt = screenNotBoundTxt;
    this.welcomeTxtV = welcomeTxtV;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent and no attach, so the root is neither attached nor given layout params
   * from a parent.
   */
  public static ActivityPlaylistNotBoundBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ActivityPlaylistNotBoundBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach set to false and attaches by hand afterwards. This way bind
    // receives the layout root and not the parent. With attachToParent true, parent must be
    // non-null.
    View root = inflater.inflate(R.layout.activity_playlist_not_bound, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivityPlaylistNotBoundBinding bind(View rootView) {
    int id;
    // Each ID is stored before its lookup, so a break leaves id holding the first missing view.
    // Lookups run in field order and stop at the first null.
    missingId: {
      id = R.id.internetNotAvailableTxtV;
      TextView internetNotAvailableTxtV = ViewBindings.findChildViewById(rootView, id);
      if (internetNotAvailableTxtV == null) {
        break missingId;
      }

      id = R.id.openSettingBtn;
      Button openSettingBtn = ViewBindings.findChildViewById(rootView, id);
      if (openSettingBtn == null) {
        break missingId;
      }

      id = R.id.recyclerview;
      RecyclerView recyclerview = ViewBindings.findChildViewById(rootView, id);
      if (recyclerview == null) {
        break missingId;
      }

      id = R.id.screenCodeRV;
      RecyclerView screenCodeRV = ViewBindings.findChildViewById(rootView, id);
      if (screenCodeRV == null) {
        break missingId;
      }

      id = R.id.screenNotBoundTxt;
      TextView screenNotBoundTxt = ViewBindings.findChildViewById(rootView, id);
      if (screenNotBoundTxt == null) {
        break missingId;
      }

      id = R.id.welcomeTxtV;
      TextView welcomeTxtV = ViewBindings.findChildViewById(rootView, id);
      if (welcomeTxtV == null) {
        break missingId;
      }

      return new ActivityPlaylistNotBoundBinding((LinearLayout) rootView,
          internetNotAvailableTxtV, openSettingBtn, recyclerview, screenCodeRV,
          screenNotBoundTxt, welcomeTxtV);
    }
    // Example: if openSettingBtn is absent, id is R.id.openSettingBtn and the message ends with a
    // full resource name such as com.allalin.signage:id/openSettingBtn.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
