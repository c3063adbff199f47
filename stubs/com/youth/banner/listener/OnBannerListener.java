// Stand-in for the Banner 1.4 library's OnBannerListener: told which banner image was tapped.
package com.youth.banner.listener;

public interface OnBannerListener {
    void OnBannerClick(int position);
}
