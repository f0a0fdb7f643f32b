package com.ibm.xsp.renderkit.html_basic;

import javax.faces.component.*;
import javax.faces.model.SelectItem;
import org.junit.Test;
import com.ibm.xsp.renderkit.FacesTestContext;

public class ScratchTest {
	@Test public void inputs() throws Exception {
		FacesTestContext f = new FacesTestContext();
		UIComponent form = f.add(null, "com.ibm.xsp.Form", "form1");
		String[] types = {"com.ibm.xsp.InputText","com.ibm.xsp.InputTextarea","com.ibm.xsp.InputHidden","com.ibm.xsp.OutputLabel","com.ibm.xsp.InputCheckbox","com.ibm.xsp.InputRadio","com.ibm.xsp.SelectOneListbox","com.ibm.xsp.SelectOneMenu","com.ibm.xsp.SelectManyCheckbox","com.ibm.xsp.SelectManyListbox","com.ibm.xsp.Message","com.ibm.xsp.Messages"};
		int i=0;
		for(String t: types) {
			try {
				UIComponent c = f.add(form, t, "c"+(i++));
				if(c instanceof UIInput) ((UIInput)c).setValue("b");
				if(c instanceof UISelectOne || c instanceof UISelectMany) {
					UISelectItems si = new UISelectItems(); si.setValue(new SelectItem[]{new SelectItem("a","A"), new SelectItem("b","B")}); c.getChildren().add(si);
				}
				System.out.println(t+" "+c.getClass().getSimpleName()+" "+c.getFamily()+"/"+c.getRendererType()+" => "+f.render(c));
			} catch(Throwable e) { System.out.println(t+" FAILED "+e); e.printStackTrace(System.out); }
		}
	}
}
