/*
 * Inflates the activity_slide_show layout, whose root must be a RotateLayout, and exposes its
 * image, text, texture and two web views as final fields. inflate builds the tree and bind
 * resolves each required child by ID, failing with a NullPointerException that names the first
 * missing one. The root is exposed twice: through getRoot and through the rotateLayout field. Both
 * hold the same object, because bind takes it from the passed view instead of searching for it.
 */
package com.allalin.signage.databinding;

import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.allalin.signage.R;
import com.allalin.signage.model.RotateLayout;

public final class ActivitySlideShowBinding implements ViewBinding {
  /**
   * Same object as rotateLayout. Both come from casting the view passed to bind.
   */
  private final RotateLayout rootView;

  public final TextView bottomTextView;

  public final TextView emptyListTxtV;

  public final TextView fileInfoTxtV;

  public final ImageView imgV;

  public final ImageView offlineImgV;

  /**
   * Not found by ID search. bind casts the root itself, so no rotate_layout child is required and
   * a missing one cannot trigger the NullPointerException path.
   */
  public final RotateLayout rotateLayout;

  public final TextureView textureView;

  public final FrameLayout textureViewContainer;

  public final TextView updatingPlayListTxtV;

  public final WebView webview;

  public final WebView webview2;

  private ActivitySlideShowBinding(RotateLayout rootView, TextView bottomTextView,
      TextView emptyListTxtV, TextView fileInfoTxtV, ImageView imgV, ImageView offlineImgV,
      RotateLayout rotateLayout, TextureView textureView, FrameLayout textureViewContainer,
      TextView updatingPlayListTxtV, WebView webview, WebView webview2) {
    this.rootView = rootView;
    this.bottomTextView = bottomTextView;
    this.emptyListTxtV = emptyListTxtV;
    this.fileInfoTxtV = fileInfoTxtV;
    this.imgV = imgV;
    this.offlineImgV = offlineImgV;
    this.rotateLayout = rotateLayout;
    this.textureView = textureView;
    this.textureViewContainer = textureViewContainer;
    this.updatingPlayListTxtV = updatingPlayListTxtV;
    this.webview = webview;
    this.webview2 = webview2;
  }

  @Override
  public RotateLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent and false, so the root is left detached and without parent layout params.
   */
  public static ActivitySlideShowBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ActivitySlideShowBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Inflates without attaching, then attaches manually when asked. This ensures bind always gets
    // the RotateLayout root rather than the parent. With attachToParent true, parent must be
    // non-null.
    View root = inflater.inflate(R.layout.activity_slide_show, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivitySlideShowBinding bind(View rootView) {
    int id;
    // id is updated before each lookup, so breaking out of this block leaves it set to the first
    // missing view. Views are checked in the order listed, and the first null ends the search.
    missingId: {
      id = R.id.bottomTextView;
      TextView bottomTextView = ViewBindings.findChildViewById(rootView, id);
      if (bottomTextView == null) {
        break missingId;
      }

      id = R.id.emptyListTxtV;
      TextView emptyListTxtV = ViewBindings.findChildViewById(rootView, id);
      if (emptyListTxtV == null) {
        break missingId;
      }

      id = R.id.fileInfoTxtV;
      TextView fileInfoTxtV = ViewBindings.findChildViewById(rootView, id);
      if (fileInfoTxtV == null) {
        break missingId;
      }

      id = R.id.imgV;
      ImageView imgV = ViewBindings.findChildViewById(rootView, id);
      if (imgV == null) {
        break missingId;
      }

      id = R.id.offlineImgV;
      ImageView offlineImgV = ViewBindings.findChildViewById(rootView, id);
      if (offlineImgV == null) {
        break missingId;
      }

      // Cast instead of looked up. A root that is not a RotateLayout fails here with
      // ClassCastException, before textureView and later views are checked.
      RotateLayout rotateLayout = (RotateLayout) rootView;

      id = R.id.textureView;
      TextureView textureView = ViewBindings.findChildViewById(rootView, id);
      if (textureView == null) {
        break missingId;
      }

      id = R.id.textureViewContainer;
      FrameLayout textureViewContainer = ViewBindings.findChildViewById(rootView, id);
      if (textureViewContainer == null) {
        break missingId;
      }

      id = R.id.updatingPlayListTxtV;
      TextView updatingPlayListTxtV = ViewBindings.findChildViewById(rootView, id);
      if (updatingPlayListTxtV == null) {
        break missingId;
      }

      id = R.id.webview;
      WebView webview = ViewBindings.findChildViewById(rootView, id);
      if (webview == null) {
        break missingId;
      }

      id = R.id.webview2;
      WebView webview2 = ViewBindings.findChildViewById(rootView, id);
      if (webview2 == null) {
        break missingId;
      }

      // The second cast repeats the one above, so rootView and rotateLayout receive the identical
      // reference.
      return new ActivitySlideShowBinding((RotateLayout) rootView, bottomTextView, emptyListTxtV,
          fileInfoTxtV, imgV, offlineImgV, rotateLayout, textureView, textureViewContainer,
          updatingPlayListTxtV, webview, webview2);
    }
    // Example: if webview2 alone is missing, every earlier lookup succeeds, id ends as
    // R.id.webview2, and the message ends with its resource name, such as
    // com.allalin.signage:id/webview2.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
