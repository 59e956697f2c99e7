/*
 * Bare screen that inflates the loading layout as it is, with empty setup and cleanup hooks.
 */
package fr.quabelia.goldenbarre.fragments;

import android.view.View;

import fr.quabelia.goldenbarre.R;

public class LoadingFragment extends GoldenBarreBaseFragment {

  @Override
  protected int getLayoutId() {
    return R.layout.view_loading;
  }

  @Override
  protected View initFragment(View v) {
    return v;
  }

  @Override
  protected void detachFragment() {

  }

  @Override
  protected void destroyFragment() {

  }

}
