package com.melrarex.tabletmanager7;

/**
 * ClickListener calls this with an InstructionFragment's styleFlags on the positive button.
 */
public interface ResultCallback {
    void onResult(int result);
}
