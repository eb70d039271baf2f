/*
 * Ui.Surface preset with a fixed outline colour and a 14 dp corner radius.
 */
package eu.ya5.browser;

import eu.ya5.catalog.Ui;

public final class LiquidSurface extends Ui.Surface {
	public LiquidSurface(float density, int fill) {
		super(density, fill, 0x40FFFFFF, 14f);
	}
}
