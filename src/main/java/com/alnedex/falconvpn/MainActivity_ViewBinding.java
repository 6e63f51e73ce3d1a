/*
 * Finds the ElasticDownloadView in the activity's view tree and assigns it to
 * MainActivity.mElasticDownloadView, failing if the view is missing; unbind sets that field back
 * to null.
 */
package com.alnedex.falconvpn;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import is.arontibo.library.ElasticDownloadView;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  public MainActivity_ViewBinding(MainActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public MainActivity_ViewBinding(MainActivity target, View source) {
    this.target = target;

    target.mElasticDownloadView = Utils.findRequiredViewAsType(source, R.id.loading_progress, "field 'mElasticDownloadView'", ElasticDownloadView.class);
  }

  @Override
  public void unbind() {
    MainActivity target = this.target;
    // A second unbind throws, because the first one sets target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mElasticDownloadView = null;
  }
}
