/*
 * Binds the views of the loading-collection layout: a ConstraintLayout root with a cancel button,
 * an inner container, an image, a TWXProgressBar and a title text. inflate builds the view from
 * the layout, and bind wraps an existing root and looks each child up by id once.
 */
package com.allalin.articlelibrary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import com.allalin.articlelibrary.R;
import com.allalin.articlelibrary.ui.base.TWXProgressBar;
import com.google.android.material.button.MaterialButton;

/** View binding of res/layout/layout_loading_collection.xml, in the form the view-binding generator writes. */
public final class LayoutLoadingCollectionBinding implements ViewBinding {
  @NonNull private final ConstraintLayout rootView;
  @NonNull public final MaterialButton cancelButton;
  /**
   * container is looked up by id, unlike getRoot, which returns the view passed to bind.
   */
  @NonNull public final ConstraintLayout container;
  @NonNull public final ImageView imageView;
  @NonNull public final TWXProgressBar progressBar;
  @NonNull public final TextView txtTitle;

  private LayoutLoadingCollectionBinding(@NonNull ConstraintLayout rootView) {
    this.rootView = rootView;
    this.cancelButton = rootView.findViewById(R.id.cancel_button);
    this.container = rootView.findViewById(R.id.container);
    this.imageView = rootView.findViewById(R.id.image_view);
    this.progressBar = rootView.findViewById(R.id.progress_bar);
    this.txtTitle = rootView.findViewById(R.id.txt_title);
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutLoadingCollectionBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutLoadingCollectionBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent false here keeps the parent's layout params and leaves adding the view to the
    // next line.
    View root = inflater.inflate(R.layout.layout_loading_collection, parent, false);
    if (attachToParent) parent.addView(root);
    return bind(root);
  }

  @NonNull
  public static LayoutLoadingCollectionBinding bind(@NonNull View rootView) {
    // Throws ClassCastException if the root view is not a ConstraintLayout.
    return new LayoutLoadingCollectionBinding((ConstraintLayout) rootView);
  }
}
