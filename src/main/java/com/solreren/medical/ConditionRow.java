/*
 * Pairs a list checkbox with the Condition it stands for, holding both in public fields.
 */
package com.solreren.medical;

import android.widget.CheckBox;

import model.Condition;

class ConditionRow
{
    public CheckBox checkBox;
    public Condition condition;

    public ConditionRow(CheckBox checkBox, Condition condition)
    {
        this.checkBox = checkBox;
        this.condition = condition;
    }
}
