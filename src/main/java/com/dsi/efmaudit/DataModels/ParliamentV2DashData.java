/*
 * Empty class; it declares no fields or methods of its own.
 */
package com.dsi.efmaudit.DataModels;

public class ParliamentV2DashData
{
}
