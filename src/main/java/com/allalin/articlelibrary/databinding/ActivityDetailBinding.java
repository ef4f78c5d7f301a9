/*
 * Binds the detail screen layout in the same form: a DrawerLayout root holding a FrameLayout
 * content frame, the hamburger container, the info message views and a web view overlay. bind
 * wraps an existing root view, and inflate creates one from the layout first.
 */
package com.allalin.articlelibrary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;
import com.allalin.articlelibrary.R;

/** View binding of res/layout/activity_detail.xml, in the form the view-binding generator writes. */
public final class ActivityDetailBinding implements ViewBinding {
  @NonNull private final DrawerLayout rootView;
  @NonNull public final FrameLayout contentFrame;
  @NonNull public final RelativeLayout hamburgerContainer;
  @NonNull public final LinearLayout infoContainer;
  @NonNull public final ImageView infoImage;
  @NonNull public final TextView infoText;
  @NonNull public final DrawerLayout menuDrawerLayout;
  @NonNull public final RelativeLayout webviewOverlay;

  private ActivityDetailBinding(@NonNull DrawerLayout rootView) {
    this.rootView = rootView;
    this.contentFrame = rootView.findViewById(R.id.content_frame);
    this.hamburgerContainer = rootView.findViewById(R.id.hamburger_container);
    this.infoContainer = rootView.findViewById(R.id.info_container);
    this.infoImage = rootView.findViewById(R.id.info_image);
    this.infoText = rootView.findViewById(R.id.info_text);
    // Alias of the root, which is itself the drawer.
    this.menuDrawerLayout = rootView;
    // Looked up once here; the fields keep these references for as long as the binding lives.
    this.webviewOverlay = rootView.findViewById(R.id.webview_overlay);
  }

  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDetailBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against the parent without attaching gives the root layout params from that
    // parent; attaching happens separately on the next line.
    View root = inflater.inflate(R.layout.activity_detail, parent, false);
    if (attachToParent) parent.addView(root);
    return bind(root);
  }

  @NonNull
  public static ActivityDetailBinding bind(@NonNull View rootView) {
    // The view passed must be a DrawerLayout; otherwise the cast throws.
    return new ActivityDetailBinding((DrawerLayout) rootView);
  }
}
