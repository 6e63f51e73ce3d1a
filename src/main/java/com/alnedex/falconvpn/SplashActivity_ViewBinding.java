/*
 * Sets SplashActivity's progress view field from the layout by its id, and clears it again on
 * unbind.
 */
package com.alnedex.falconvpn;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import is.arontibo.library.ElasticDownloadView;

public class SplashActivity_ViewBinding implements Unbinder {
  private SplashActivity target;

  public SplashActivity_ViewBinding(SplashActivity target) {
    // Without a given view, the lookup searches the activity window's whole decor view.
    this(target, target.getWindow().getDecorView());
  }

  public SplashActivity_ViewBinding(SplashActivity target, View source) {
    this.target = target;

    target.mElasticDownloadView = Utils.findRequiredViewAsType(source, R.id.loading_progress, "field 'mElasticDownloadView'", ElasticDownloadView.class);
  }

  @Override
  public void unbind() {
    SplashActivity target = this.target;
    // A second unbind throws, because the target was already set to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mElasticDownloadView = null;
  }
}
