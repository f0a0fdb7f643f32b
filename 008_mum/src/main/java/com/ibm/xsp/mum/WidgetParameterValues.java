/*
 * Holds one allowed value for a widget parameter: the value itself, a combo value and its display
 * label, and a flag that marks it as the default choice.
 */
package com.ibm.xsp.mum;

public class WidgetParameterValues {
    private String value;
    private String comboValue;
    private String comboLabel;
    private boolean defaultVal;

    public String getValue() {
        return value;
    }
    public void setValue(String value) {
        this.value = value;
    }
    
    public boolean isDefaultVal() {
        return defaultVal;
    }
    public void setDefaultVal(boolean defaultValue) {
        this.defaultVal = defaultValue;
    }
    
    public String getComboValue() {
        return comboValue;
    }
    
    public void setComboValue(String cmbValue) {
        this.comboValue = cmbValue;
    }
    
    public String getComboLabel() {
        return comboLabel;
    }
    
    public void setComboLabel(String cmbLabel) {
        this.comboLabel = cmbLabel;
    }
}
