/*
 * Ui.Surface preset with fixed outline colour and 14f extra parameter.
 */
package eu.ya5.browser;

import eu.ya5.catalog.Ui;

public final class LiquidSurface extends Ui.Surface {
	public LiquidSurface(float radius, int fill) {
		super(radius, fill, 0x40FFFFFF, 14f);
	}
}
