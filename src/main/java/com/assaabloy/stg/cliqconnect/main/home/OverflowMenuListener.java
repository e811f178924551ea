/*
 * Sends clicks from a row's popup actions menu to KeyUiUtil, together with the key held by that
 * row's view holder.
 */
package com.assaabloy.stg.cliqconnect.main.home;

import android.view.MenuItem;
import android.widget.PopupMenu;

import com.assaabloy.stg.cliqconnect.main.KeyUiUtil;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

class OverflowMenuListener implements PopupMenu.OnMenuItemClickListener {

    private final MainAdapter.ItemViewHolder itemViewHolder;

    OverflowMenuListener(MainAdapter.ItemViewHolder itemViewHolder) {
        this.itemViewHolder = itemViewHolder;
    }

    @Override
    public boolean onMenuItemClick(@NotNull MenuItem menuItem) {
        // The result tells PopupMenu whether the click was consumed.
        return KeyUiUtil.getInstance()
                .onActionsMenuItemClick(Objects.requireNonNull(menuItem), itemViewHolder.key);
    }
}
