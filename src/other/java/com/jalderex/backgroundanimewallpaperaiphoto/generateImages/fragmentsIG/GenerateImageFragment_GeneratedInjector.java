/*
 * Contract that Hilt_GenerateImageFragment.inject reaches by casting its component, and then calls
 * to inject the fragment.
 */
package com.jalderex.backgroundanimewallpaperaiphoto.generateImages.fragmentsIG;

public interface GenerateImageFragment_GeneratedInjector {
  void injectGenerateImageFragment(
      GenerateImageFragment generateImageFragment);
}
