package com.melrarex.tabletmanager7;

/**
 * ClickListener calls this with an InstructionFragment's requestCode on the positive button.
 */
public interface ResultCallback {
    void onResult(int requestCode);
}
