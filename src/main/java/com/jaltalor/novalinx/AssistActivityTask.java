/*
 * Captures every argument of one AssistActivity.mountActivityRow call in final fields, so that
 * call can be handed off as a Runnable and made later on whichever thread runs it.
 */
package com.jaltalor.novalinx;

import android.widget.LinearLayout;
import android.widget.TextView;

// Runnable that mounts one row of the activity feed.
final class AssistActivityTask implements Runnable {
  private final AssistActivity activity; private final String name, summary, hint, detail, footer;
  private final int color; private final TextView dot; private final LinearLayout row;
  private final int dp; private final boolean pending, head;

  AssistActivityTask(AssistActivity activity, String name, String summary, String hint, String detail,
      String footer, int color, TextView dot, LinearLayout row, int dp, boolean pending,
      boolean head) {
    this.activity = activity; this.name = name; this.summary = summary; this.hint = hint; this.detail = detail;
    this.footer = footer; this.color = color; this.dot = dot; this.row = row; this.dp = dp;
    this.pending = pending; this.head = head;
  }

  /**
   * Passes the stored values through unchanged and in constructor order; nothing tracks whether
   * the task already ran, so running it twice calls mountActivityRow twice.
   */
  @Override public void run() {
    activity.mountActivityRow(name, summary, hint, detail, footer, color, dot, row, dp,
        pending, head);
  }
}
