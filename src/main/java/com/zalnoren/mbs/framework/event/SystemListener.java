package com.zalnoren.mbs.framework.event;

/**
 * Marks a listener of the framework's own events.
 */
public interface SystemListener {
}
