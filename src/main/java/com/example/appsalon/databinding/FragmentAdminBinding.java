/*
 * Holds typed references to the views of the admin screen layout, whose root is a ScrollView, so
 * callers never look them up by ID themselves. Callers get an instance from inflate, which
 * inflates the layout and passes its root to bind, or from bind directly with a view that is
 * already inflated. bind looks up ten required child views in a fixed order. It then either builds
 * the binding from all of them or throws, naming the first view it could not find.
 */
package com.example.appsalon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.appsalon.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

public final class FragmentAdminBinding implements ViewBinding {
  /**
   * Returned by getRoot. bind casts whatever view it is given to ScrollView, so the layout's root
   * must be one.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton buttonAdminBack;

  @NonNull
  public final MaterialButton buttonExportAirtable;

  @NonNull
  public final MaterialButton buttonExportFournisseurs;

  @NonNull
  public final MaterialButton buttonImportAirtable;

  @NonNull
  public final MaterialButton buttonSyncImages;

  @NonNull
  public final SwitchMaterial switchConnectedMode;

  @NonNull
  public final SwitchMaterial switchDebugSyncDates;

  @NonNull
  public final SwitchMaterial switchImportProduits;

  @NonNull
  public final TextView textAdminLog;

  @NonNull
  public final TextView textDebugSyncInfo;

  /**
   * Private so that each instance comes from bind, which has already checked every view for null.
   */
  private FragmentAdminBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton buttonAdminBack, @NonNull MaterialButton buttonExportAirtable,
      @NonNull MaterialButton buttonExportFournisseurs,
      @NonNull MaterialButton buttonImportAirtable, @NonNull MaterialButton buttonSyncImages,
      @NonNull SwitchMaterial switchConnectedMode, @NonNull SwitchMaterial switchDebugSyncDates,
      @NonNull SwitchMaterial switchImportProduits, @NonNull TextView textAdminLog,
      @NonNull TextView textDebugSyncInfo) {
    this.rootView = rootView;
    this.buttonAdminBack = buttonAdminBack;
    this.buttonExportAirtable = buttonExportAirtable;
    this.buttonExportFournisseurs = buttonExportFournisseurs;
    this.buttonImportAirtable = buttonImportAirtable;
    this.buttonSyncImages = buttonSyncImages;
    this.switchConnectedMode = switchConnectedMode;
    this.switchDebugSyncDates = switchDebugSyncDates;
    this.switchImportProduits = switchImportProduits;
    this.textAdminLog = textAdminLog;
    this.textDebugSyncInfo = textDebugSyncInfo;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAdminBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root gets no layout params from a container and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAdminBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false and adding the view by hand below keeps the return value the inflated root
    // itself. With true, LayoutInflater would return the parent instead. A non-null parent still
    // supplies layout params here.
    View root = inflater.inflate(R.layout.fragment_admin, parent, false);
    if (attachToParent) {
      // Attaches only after inflation, so the binding still wraps the layout root rather than the
      // parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAdminBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // This labeled block lets any failed lookup jump to the error path with id still holding the
    // ID that failed. Reaching the return inside it means all ten views were found.
    missingId: {
      id = R.id.button_admin_back;
      // findChildViewById searches the views below rootView and returns null when nothing carries
      // the ID.
      MaterialButton buttonAdminBack = ViewBindings.findChildViewById(rootView, id);
      if (buttonAdminBack == null) {
        break missingId;
      }

      id = R.id.button_export_airtable;
      MaterialButton buttonExportAirtable = ViewBindings.findChildViewById(rootView, id);
      if (buttonExportAirtable == null) {
        break missingId;
      }

      id = R.id.button_export_fournisseurs;
      MaterialButton buttonExportFournisseurs = ViewBindings.findChildViewById(rootView, id);
      if (buttonExportFournisseurs == null) {
        break missingId;
      }

      id = R.id.button_import_airtable;
      MaterialButton buttonImportAirtable = ViewBindings.findChildViewById(rootView, id);
      if (buttonImportAirtable == null) {
        break missingId;
      }

      id = R.id.button_sync_images;
      MaterialButton buttonSyncImages = ViewBindings.findChildViewById(rootView, id);
      if (buttonSyncImages == null) {
        break missingId;
      }

      id = R.id.switch_connected_mode;
      SwitchMaterial switchConnectedMode = ViewBindings.findChildViewById(rootView, id);
      if (switchConnectedMode == null) {
        break missingId;
      }

      id = R.id.switch_debug_sync_dates;
      SwitchMaterial switchDebugSyncDates = ViewBindings.findChildViewById(rootView, id);
      if (switchDebugSyncDates == null) {
        break missingId;
      }

      id = R.id.switch_import_produits;
      SwitchMaterial switchImportProduits = ViewBindings.findChildViewById(rootView, id);
      if (switchImportProduits == null) {
        break missingId;
      }

      id = R.id.text_admin_log;
      TextView textAdminLog = ViewBindings.findChildViewById(rootView, id);
      if (textAdminLog == null) {
        break missingId;
      }

      id = R.id.text_debug_sync_info;
      TextView textDebugSyncInfo = ViewBindings.findChildViewById(rootView, id);
      if (textDebugSyncInfo == null) {
        break missingId;
      }

      // The cast assumes the view passed in is the layout's ScrollView root. A view of another
      // type throws ClassCastException here.
      return new FragmentAdminBinding((ScrollView) rootView, buttonAdminBack,
          buttonExportAirtable, buttonExportFournisseurs, buttonImportAirtable, buttonSyncImages,
          switchConnectedMode, switchDebugSyncDates, switchImportProduits, textAdminLog,
          textDebugSyncInfo);
    }
    // Turns the numeric ID into its full resource name, such as
    // com.example.appsalon:id/text_admin_log, so the error names the view instead of a raw number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
