/*
 * Callback that receives a picked date together with a caller-defined request object.
 */
package jp.co.dalteza.view;

import java.util.Calendar;

public interface OnDatePickListener {
    void onDatePick(Calendar date, Object requestData);
}
