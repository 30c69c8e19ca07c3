/*
 * Inflates the item_download layout and exposes its progress bar and two text views as final
 * fields, with a ConstraintLayout root. inflate builds the tree and passes the root to bind. bind
 * finds each child by ID and throws a NullPointerException naming the first one it cannot find.
 */
package com.allalin.signage.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.allalin.signage.R;

public final class ItemDownloadBinding implements ViewBinding {
  private final ConstraintLayout rootView;

  public final ProgressBar progressBar;

  public final TextView titleTxtV;

  public final TextView tvDownloadStatus;

  private ItemDownloadBinding(ConstraintLayout rootView, ProgressBar progressBar,
      TextView titleTxtV, TextView tvDownloadStatus) {
    this.rootView = rootView;
    this.progressBar = progressBar;
    this.titleTxtV = titleTxtV;
    this.tvDownloadStatus = tvDownloadStatus;
  }

  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static ItemDownloadBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ItemDownloadBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Inflates without attaching so that bind always gets the item's own root. The manual addView
    // then needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.item_download, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ItemDownloadBinding bind(View rootView) {
    int id;
    // id is assigned before each lookup, so a break leaves it naming the first absent view. Checks
    // stop at the first null, in the order progressBar, titleTxtV, tvDownloadStatus.
    missingId: {
      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.titleTxtV;
      TextView titleTxtV = ViewBindings.findChildViewById(rootView, id);
      if (titleTxtV == null) {
        break missingId;
      }

      id = R.id.tvDownloadStatus;
      TextView tvDownloadStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvDownloadStatus == null) {
        break missingId;
      }

      return new ItemDownloadBinding((ConstraintLayout) rootView, progressBar, titleTxtV,
          tvDownloadStatus);
    }
    // Example: if titleTxtV is missing, id is R.id.titleTxtV and the message ends with a name such
    // as com.allalin.signage:id/titleTxtV.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
