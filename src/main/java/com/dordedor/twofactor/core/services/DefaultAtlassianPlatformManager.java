/*
 * Registers AtlassianPlatformManager for injection, taking every method from the interface
 * unchanged.
 */
package com.dordedor.twofactor.core.services;

import javax.inject.Named;

@Named
public class DefaultAtlassianPlatformManager implements AtlassianPlatformManager {
}
