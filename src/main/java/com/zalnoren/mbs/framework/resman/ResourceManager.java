package com.zalnoren.mbs.framework.resman;

import org.osgi.framework.Bundle;

/**
 * Service that switches the resource context of the calling thread between bundles.
 */
public interface ResourceManager {
  String getCurrentContextName();

  void switchToBundleContext(Bundle bundle);

  void switchToContext(String name);
}
