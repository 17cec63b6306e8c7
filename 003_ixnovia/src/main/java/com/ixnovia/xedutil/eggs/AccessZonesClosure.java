package com.ixnovia.xedutil.eggs;

/**
 * Empty helper class without members.
 */
class AccessZonesClosure {}
