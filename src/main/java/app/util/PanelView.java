package app.util;

import android.content.Context;

import menu.MenuBuilder;
import menu.MenuItemImpl;
import menu.SubMenuBuilder;

public final class PanelView extends SubMenuBuilder {
	@Override
	public final void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		this.parentMenu.setEnabled(enabled);
	}

	public PanelView(Context context, MenuBuilder menuBuilder, MenuItemImpl menuItem) {
		super(context, menuBuilder, menuItem);
	}
}
