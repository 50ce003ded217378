/*
 * Module contract: every module is Closeable and is released through close().
 */
package com.zenverix.mobile.base.modules;

import java.io.Closeable;

public interface IModule extends Closeable {
}
