package com.zalnoren.mbs.impl.services.log;

import org.junit.After;

/** A test that runs the log bundle in a Felix framework, stopped after each test. */
public abstract class FelixTest {
  Felix felix;

  @After
  public void stopFelix() throws Exception {
    if (felix != null) {
      felix.stop();
    }
  }
}
