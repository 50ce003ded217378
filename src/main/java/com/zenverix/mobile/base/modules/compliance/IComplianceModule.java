/*
 * Joins the compliance operations with the closeable module contract in one type.
 */
package com.zenverix.mobile.base.modules.compliance;

import com.zenverix.mobile.base.modules.IModule;

public interface IComplianceModule extends ICompliance, IModule {
}
