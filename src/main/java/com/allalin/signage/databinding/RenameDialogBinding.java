/*
 * Holds typed references to the views of the rename_dialog layout, so callers reach each child
 * without repeated id lookups. The inflate methods build the view tree from the layout and pass
 * its root to bind. bind can also be called directly on a tree that is already inflated. bind
 * finds each required child by id and hands them all to the private constructor, or throws if any
 * is absent, so no partial binding is ever returned. Once built, a binding never changes, and
 * every field points to a view inside the tree returned by getRoot.
 */
package com.allalin.signage.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.allalin.signage.R;
import com.google.android.material.card.MaterialCardView;

/**
 * Implementing ViewBinding obliges getRoot to return the top view of the layout. Here that is
 * always the card handed to bind.
 */
public final class RenameDialogBinding implements ViewBinding {
  /**
   * Kept private and reachable only through getRoot, which narrows the return type to
   * MaterialCardView so callers need no cast.
   */
  @NonNull
  private final MaterialCardView rootView;

  /**
   * Each public field is final and non-null, because bind refuses to construct the binding while
   * any of its 26 lookups returns null.
   */
  @NonNull
  public final AppCompatTextView apkUpdate;

  @NonNull
  public final AppCompatTextView apkUpdateLink;

  @NonNull
  public final AppCompatCheckBox checkboxResetAppTime;

  @NonNull
  public final LinearLayoutCompat etAdvanceSetting;

  @NonNull
  public final AppCompatTextView etAdvanceSettingText;

  @NonNull
  public final MaterialCardView etBack;

  @NonNull
  public final AppCompatTextView etLanguage;

  @NonNull
  public final AppCompatEditText etPlayListTimeInSecond;

  @NonNull
  public final AppCompatEditText etPlayListUrl;

  @NonNull
  public final AppCompatTextView etPlayListUrlText;

  @NonNull
  public final AppCompatTextView etPlaylistCheckTimeSecondText;

  @NonNull
  public final AppCompatEditText etReportSubmitTimeSecond;

  @NonNull
  public final AppCompatTextView etReportSubmitTimeSecondText;

  @NonNull
  public final AppCompatEditText etResetAppTime;

  @NonNull
  public final AppCompatEditText etResetAppTimeInMinutes;

  @NonNull
  public final LinearLayoutCompat languageRow;

  @NonNull
  public final MaterialCardView mcvCancel;

  @NonNull
  public final AppCompatTextView mcvCancelText;

  @NonNull
  public final MaterialCardView mcvOk;

  @NonNull
  public final AppCompatTextView mcvOkText;

  /**
   * Declared as the platform Spinner rather than an AppCompat class, so the lookup accepts any
   * Spinner subclass with this id.
   */
  @NonNull
  public final Spinner spinnerLanguage;

  @NonNull
  public final AppCompatTextView tvDeviceId;

  @NonNull
  public final AppCompatTextView tvVersionName;

  @NonNull
  public final AppCompatCheckBox videoTranscoding;

  @NonNull
  public final LinearLayoutCompat view1;

  @NonNull
  public final LinearLayoutCompat view2;

  /**
   * Only bind calls this, and only after every lookup has succeeded. Adding a view means adding a
   * field, a parameter, an assignment and a lookup in bind, with the argument order kept identical
   * to the order of the parameters.
   */
  private RenameDialogBinding(@NonNull MaterialCardView rootView,
      @NonNull AppCompatTextView apkUpdate, @NonNull AppCompatTextView apkUpdateLink,
      @NonNull AppCompatCheckBox checkboxResetAppTime,
      @NonNull LinearLayoutCompat etAdvanceSetting,
      @NonNull AppCompatTextView etAdvanceSettingText, @NonNull MaterialCardView etBack,
      @NonNull AppCompatTextView etLanguage, @NonNull AppCompatEditText etPlayListTimeInSecond,
      @NonNull AppCompatEditText etPlayListUrl,
      @NonNull AppCompatTextView etPlayListUrlText,
      @NonNull AppCompatTextView etPlaylistCheckTimeSecondText,
      @NonNull AppCompatEditText etReportSubmitTimeSecond,
      @NonNull AppCompatTextView etReportSubmitTimeSecondText,
      @NonNull AppCompatEditText etResetAppTime,
      @NonNull AppCompatEditText etResetAppTimeInMinutes,
      @NonNull LinearLayoutCompat languageRow, @NonNull MaterialCardView mcvCancel,
      @NonNull AppCompatTextView mcvCancelText, @NonNull MaterialCardView mcvOk,
      @NonNull AppCompatTextView mcvOkText, @NonNull Spinner spinnerLanguage,
      @NonNull AppCompatTextView tvDeviceId, @NonNull AppCompatTextView tvVersionName,
      @NonNull AppCompatCheckBox videoTranscoding, @NonNull LinearLayoutCompat view1,
      @NonNull LinearLayoutCompat view2) {
    this.rootView = rootView;
    this.apkUpdate = apkUpdate;
    this.apkUpdateLink = apkUpdateLink;
    this.checkboxResetAppTime = checkboxResetAppTime;
    this.etAdvanceSetting = etAdvanceSetting;
    this.etAdvanceSettingText = etAdvanceSettingText;
    this.etBack = etBack;
    this.etLanguage = etLanguage;
    this.etPlayListTimeInSecond = etPlayListTimeInSecond;
    this.etPlayListUrl = etPlayListUrl;
    this.etPlayListUrlText = etPlayListUrlText;
    this.etPlaylistCheckTimeSecondText = etPlaylistCheckTimeSecondText;
    this.etReportSubmitTimeSecond = etReportSubmitTimeSecond;
    this.etReportSubmitTimeSecondText = etReportSubmitTimeSecondText;
    this.etResetAppTime = etResetAppTime;
    this.etResetAppTimeInMinutes = etResetAppTimeInMinutes;
    this.languageRow = languageRow;
    this.mcvCancel = mcvCancel;
    this.mcvCancelText = mcvCancelText;
    this.mcvOk = mcvOk;
    this.mcvOkText = mcvOkText;
    this.spinnerLanguage = spinnerLanguage;
    this.tvDeviceId = tvDeviceId;
    this.tvVersionName = tvVersionName;
    this.videoTranscoding = videoTranscoding;
    this.view1 = view1;
    this.view2 = view2;
  }

  /**
   * Returns the same card on every call; all other fields lie within this tree, so it is the view
   * a caller must place on screen.
   */
  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent, so the root's layout attributes are not turned into layout params and
   * the view stays detached until the caller adds getRoot somewhere.
   */
  @NonNull
  public static RenameDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, since addView is called on it directly.
   * For example, inflate(inflater, null, true) fails before bind runs.
   */
  @NonNull
  public static RenameDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent while keeping attach false lets the inflater build layout params suited
    // to the parent and still return the layout's own root. Attaching here instead would make
    // inflate return the parent, and bind would then search and cast the wrong view.
    View root = inflater.inflate(R.layout.rename_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Both the freshly inflated and the pre-existing tree go through the same lookups, so the
    // missing-view check applies either way.
    return bind(root);
  }

  /**
   * rootView must be a MaterialCardView at the top of a rename_dialog tree. Another view type
   * fails the cast at the constructor call, but only after all lookups have succeeded.
   */
  @NonNull
  public static RenameDialogBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block with its id kept for the error message.
    int id;
    // id is reassigned before each lookup, so on a break it still holds the id that failed.
    // Lookups run in a fixed order, so only the first absent view in that order is reported. For
    // example, if both etBack and mcvOk are missing, the message names etBack.
    missingId: {
      id = R.id.apkUpdate;
      // findChildViewById infers its return type from the variable. A view that has the right id
      // but the wrong widget class therefore throws ClassCastException at this assignment rather
      // than yielding null.
      AppCompatTextView apkUpdate = ViewBindings.findChildViewById(rootView, id);
      if (apkUpdate == null) {
        break missingId;
      }

      id = R.id.apkUpdateLink;
      AppCompatTextView apkUpdateLink = ViewBindings.findChildViewById(rootView, id);
      if (apkUpdateLink == null) {
        break missingId;
      }

      id = R.id.checkboxResetAppTime;
      AppCompatCheckBox checkboxResetAppTime = ViewBindings.findChildViewById(rootView, id);
      if (checkboxResetAppTime == null) {
        break missingId;
      }

      id = R.id.etAdvanceSetting;
      LinearLayoutCompat etAdvanceSetting = ViewBindings.findChildViewById(rootView, id);
      if (etAdvanceSetting == null) {
        break missingId;
      }

      id = R.id.etAdvanceSettingText;
      AppCompatTextView etAdvanceSettingText = ViewBindings.findChildViewById(rootView, id);
      if (etAdvanceSettingText == null) {
        break missingId;
      }

      id = R.id.etBack;
      MaterialCardView etBack = ViewBindings.findChildViewById(rootView, id);
      if (etBack == null) {
        break missingId;
      }

      id = R.id.etLanguage;
      AppCompatTextView etLanguage = ViewBindings.findChildViewById(rootView, id);
      if (etLanguage == null) {
        break missingId;
      }

      id = R.id.etPlayListTimeInSecond;
      AppCompatEditText etPlayListTimeInSecond = ViewBindings.findChildViewById(rootView, id);
      if (etPlayListTimeInSecond == null) {
        break missingId;
      }

      id = R.id.etPlayListUrl;
      AppCompatEditText etPlayListUrl = ViewBindings.findChildViewById(rootView, id);
      if (etPlayListUrl == null) {
        break missingId;
      }

      id = R.id.etPlayListUrlText;
      AppCompatTextView etPlayListUrlText = ViewBindings.findChildViewById(rootView, id);
      if (etPlayListUrlText == null) {
        break missingId;
      }

      id = R.id.etPlaylistCheckTimeSecondText;
      AppCompatTextView etPlaylistCheckTimeSecondText = ViewBindings.findChildViewById(rootView, id);
      if (etPlaylistCheckTimeSecondText == null) {
        break missingId;
      }

      id = R.id.etReportSubmitTimeSecond;
      AppCompatEditText etReportSubmitTimeSecond = ViewBindings.findChildViewById(rootView, id);
      if (etReportSubmitTimeSecond == null) {
        break missingId;
      }

      id = R.id.etReportSubmitTimeSecondText;
      AppCompatTextView etReportSubmitTimeSecondText = ViewBindings.findChildViewById(rootView, id);
      if (etReportSubmitTimeSecondText == null) {
        break missingId;
      }

      id = R.id.etResetAppTime;
      AppCompatEditText etResetAppTime = ViewBindings.findChildViewById(rootView, id);
      if (etResetAppTime == null) {
        break missingId;
      }

      id = R.id.etResetAppTimeInMinutes;
      AppCompatEditText etResetAppTimeInMinutes = ViewBindings.findChildViewById(rootView, id);
      if (etResetAppTimeInMinutes == null) {
        break missingId;
      }

      id = R.id.languageRow;
      LinearLayoutCompat languageRow = ViewBindings.findChildViewById(rootView, id);
      if (languageRow == null) {
        break missingId;
      }

      id = R.id.mcvCancel;
      MaterialCardView mcvCancel = ViewBindings.findChildViewById(rootView, id);
      if (mcvCancel == null) {
        break missingId;
      }

      id = R.id.mcvCancelText;
      AppCompatTextView mcvCancelText = ViewBindings.findChildViewById(rootView, id);
      if (mcvCancelText == null) {
        break missingId;
      }

      id = R.id.mcvOk;
      MaterialCardView mcvOk = ViewBindings.findChildViewById(rootView, id);
      if (mcvOk == null) {
        break missingId;
      }

      id = R.id.mcvOkText;
      AppCompatTextView mcvOkText = ViewBindings.findChildViewById(rootView, id);
      if (mcvOkText == null) {
        break missingId;
      }

      // As with every lookup, a null here skips all remaining checks, so views further down such
      // as tvDeviceId are never searched once one fails.
      id = R.id.spinnerLanguage;
      Spinner spinnerLanguage = ViewBindings.findChildViewById(rootView, id);
      if (spinnerLanguage == null) {
        break missingId;
      }

      id = R.id.tvDeviceId;
      AppCompatTextView tvDeviceId = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceId == null) {
        break missingId;
      }

      id = R.id.tvVersionName;
      AppCompatTextView tvVersionName = ViewBindings.findChildViewById(rootView, id);
      if (tvVersionName == null) {
        break missingId;
      }

      id = R.id.videoTranscoding;
      AppCompatCheckBox videoTranscoding = ViewBindings.findChildViewById(rootView, id);
      if (videoTranscoding == null) {
        break missingId;
      }

      id = R.id.view1;
      LinearLayoutCompat view1 = ViewBindings.findChildViewById(rootView, id);
      if (view1 == null) {
        break missingId;
      }

      // Last lookup; passing this check means every required view was found and the binding can be
      // built.
      id = R.id.view2;
      LinearLayoutCompat view2 = ViewBindings.findChildViewById(rootView, id);
      if (view2 == null) {
        break missingId;
      }

      // The cast is unchecked up to this point, so rootView's type is verified only here, once
      // every child lookup has already passed.
      return new RenameDialogBinding((MaterialCardView) rootView, apkUpdate, apkUpdateLink,
          checkboxResetAppTime, etAdvanceSetting, etAdvanceSettingText, etBack, etLanguage,
          etPlayListTimeInSecond, etPlayListUrl, etPlayListUrlText, etPlaylistCheckTimeSecondText,
          etReportSubmitTimeSecond, etReportSubmitTimeSecondText, etResetAppTime,
          etResetAppTimeInMinutes, languageRow, mcvCancel, mcvCancelText, mcvOk, mcvOkText,
          spinnerLanguage, tvDeviceId, tvVersionName, videoTranscoding, view1, view2);
    }
    // Reached only by breaking out of the labelled block. getResourceName turns the numeric id
    // into the form package:type/entry, for example com.allalin.signage:id/etBack, so the message
    // names the view instead of showing a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing an unchecked NullPointerException means callers need no throws clause, and a layout
    // lacking a required view fails at bind time rather than later when a field would be used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
