/*
 * Non-instantiable holder with no members, guarded by a private constructor.
 */
package com.pelvaro.client.module.vd.cdm;

final class CDMConstants
{
	private CDMConstants() {}
}
