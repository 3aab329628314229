/*
 * An empty class with no fields or methods; it holds no state.
 */
package com.dsi.efmaudit.custom;

public class AlarmForBeacons
{
}
