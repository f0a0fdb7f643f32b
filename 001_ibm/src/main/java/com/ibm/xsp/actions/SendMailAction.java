/*
 * Builds and sends one mail message each time it is invoked as a method binding, filling a
 * MimeMessage from properties that each come from a locally set value or, when that value is null,
 * from a value binding of the same name. invoke reads every property through its getter, copies
 * only non-empty strings and only true flags onto the message, passes an HTML body through a named
 * filter first, then calls send and returns null. The local values, including the parameter list,
 * survive between requests through saveState and restoreState, which keep them in one array in a
 * fixed slot order.
 */
package com.ibm.xsp.actions;

import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.application.ApplicationEx;
import com.ibm.xsp.binding.MethodBindingEx;
import com.ibm.xsp.complex.Parameter;
import com.ibm.xsp.component.FacesOutputFiltering;
import com.ibm.xsp.context.FacesContextEx;
import com.ibm.xsp.mime.MimeMessage;
import com.ibm.xsp.util.StateHolderUtil;

import java.util.ArrayList;
import java.util.List;

import javax.faces.context.FacesContext;
import javax.faces.el.EvaluationException;
import javax.faces.el.MethodNotFoundException;
import javax.faces.el.ValueBinding;

/**
 * Declared as FacesOutputFiltering; the HTML filter methods near the end supply the filter name
 * that invoke applies to the HTML body.
 */
public class SendMailAction extends MethodBindingEx implements FacesOutputFiltering {
		
		/**
		 * Locally set message values. Null means unset, so the matching getter falls back to the
		 * value binding of the same name.
		 */
		private String _to;
		private String _cc;
		private String _bcc;
		private String _subject;
		private String _from;
		private String _bodyPlain;
		private String _bodyHtml;
		private String _embeddedJson;
		private String _embeddedXml;
		private String _encodingType;		
		private String _embeddedFormat;
		private String _gadgetUrl;
		private String _htmlUrl;
		
		/**
		 * The flags are Boolean wrappers rather than primitives so that null can mean unset and
		 * let the getters consult a binding.
		 */
		private String _importance;		
		private Boolean _markSubjectConfidential;		
		private String _deliveryPriority;		
		private Boolean _preventCopying;		
		private Boolean _encrypt;		
		private Boolean _signMail;
		
		/**
		 * Explicit filter name. When it is null or empty, the application default is used instead.
		 */
		private String _htmlFilter;
		
		/**
		 * Parameters added one by one through addEeContext. This list has no value binding
		 * fallback.
		 */
		private List<Parameter> _eeContext;	
	
		/**
		 * Reports String as the result type, although invoke always returns null.
		 */
		public Class<String> getType(FacesContext paramFacesContext)
				throws MethodNotFoundException {
			return String.class;
		}
		
		/**
		 * The argument array is ignored. When an HTML body is present, the context must be a
		 * FacesContextEx because of the cast below, otherwise a ClassCastException is thrown.
		 */
		public Object invoke(FacesContext paramFacesContext, Object[] paramArrayOfObject)
		throws EvaluationException, MethodNotFoundException
		{
			
			// A fresh message is built on every call, so nothing carries over from a previous
			// invocation.
			MimeMessage mimeMessage = new MimeMessage();			
			
			
			String bcc = getBcc();
			if(StringUtil.isNotEmpty(bcc)) {
			   mimeMessage.setBcc(bcc);
			}
			String bodyHtml= getBodyHtml();
			if(StringUtil.isNotEmpty(bodyHtml)){
				// A null name leaves the body unfiltered. For example, with no htmlFilter set and
				// a non-empty default property, the body is replaced by the filtered text before
				// setBodyHtml.
				String f = getHtmlFilterName();
				if (f!=null) {
					bodyHtml = ((FacesContextEx)paramFacesContext).filterHtml(f, bodyHtml);
				}
				mimeMessage.setBodyHtml(bodyHtml);
			}
			String bodyPlain= getBodyPlain();
			if(StringUtil.isNotEmpty(bodyPlain)) {
			    mimeMessage.setBodyPlain(bodyPlain);
			}
			String cc= getCc();
			if(StringUtil.isNotEmpty(cc)) {
				mimeMessage.setCc(cc);
			}
			String embeddedJson=getEmbeddedJson();		
			if(StringUtil.isNotEmpty(embeddedJson)) {
				mimeMessage.setEmbeddedJson(embeddedJson);
			}
			String embeddedXml= getEmbeddedXml();
			if(StringUtil.isNotEmpty(embeddedXml)) {
				mimeMessage.setEmbeddedXml(embeddedXml);
			}
			String encodingType= getEncodingType();
			if(StringUtil.isNotEmpty(encodingType)) {
				mimeMessage.setEncodingType(encodingType);
			}
			
			String from= getFrom();
			if(StringUtil.isNotEmpty(from)) {
				mimeMessage.setFrom(from);
			}
			
			String to= getTo();
			if(StringUtil.isNotEmpty(to)) {
				mimeMessage.setTo(to);
			}
			
			String subject= getSubject();
			if(StringUtil.isNotEmpty(subject)) {
			   mimeMessage.setSubject(subject);
			}
			
			String embeddedFormat = getEmbeddedFormat();
			if (StringUtil.isNotEmpty(embeddedFormat)) {
				mimeMessage.setEmbeddedFormat(embeddedFormat);
			}
			
			// Unlike the other properties, only the locally held list is used, and it is passed on
			// without an emptiness check.
			if (this._eeContext != null) {
				mimeMessage.setEeContext(this._eeContext);
			}
			
			// Flags are set only when true, so a false or unset flag leaves the message's own
			// setting as it is.
			boolean encrypt= isEncrypt();
			if(encrypt) {
			   mimeMessage.setEncrypt(encrypt);
			}
			
			boolean markSubjectcConfidential = isMarkSubjectConfidential();
			if (markSubjectcConfidential) {
				mimeMessage.setMarkSubjectConfidential(markSubjectcConfidential);
			}
			
			boolean preventCopying = isPreventCopying();
			if (preventCopying) {
				mimeMessage.setPreventCopying(preventCopying);
			}
						
			boolean signMail = isSignMail();
			if (signMail) {
				mimeMessage.setSignMail(signMail);
			}
			
			String deliveryPriority = getDeliveryPriority();
			if (StringUtil.isNotEmpty(deliveryPriority)) {
				mimeMessage.setDeliveryPriority(deliveryPriority);
			}
			
			String importance = getImportance();
			if (StringUtil.isNotEmpty(importance)) {
				mimeMessage.setImportance(importance);
			}
			
			String htmlUrl=getHtmlUrl();
			if (StringUtil.isNotEmpty(htmlUrl)) {
				mimeMessage.setHtmlUrl(htmlUrl);
			}
			
			String gadgetUrl = getGadgetUrl();
			if (StringUtil.isNotEmpty(gadgetUrl)) {
				mimeMessage.setGadgetUrl(gadgetUrl);
			}
			
			// Sending happens only after every property has been applied. Any exception from send
			// propagates out of invoke.
			mimeMessage.send();
			return null;
		}
		
		public void setEmbeddedJson(String embeddedJson){
			this._embeddedJson=embeddedJson;
		}
		
		public void setEmbeddedXml(String embdeddedXml){
			this._embeddedXml=embdeddedXml;
		}
		
		//Override parent's saveState to save this class's member variables
		@Override
		public Object saveState(FacesContext context) {
			// Slot 0 holds the parent's state and slots 1 to 21 hold this class's fields.
			// restoreState reads the same indexes, so a new field needs a larger array and
			// matching slots in both methods.
			Object[] state = new Object[22];
			state[0] = super.saveState(context);
			state[1] = this._embeddedJson;
			state[2] = this._embeddedXml;
			state[3] = this._bodyPlain;
			state[4] = this._bodyHtml;
			state[5] = this._to;
			state[6] = this._cc;
			state[7] = this._bcc;
			state[8] = this._subject;
			state[9] = this._from;
			state[10] = this._gadgetUrl;
			state[11] = this._htmlUrl;
			// The parameter list is stored through StateHolderUtil rather than directly, since its
			// elements are Parameter objects and not plain values.
			state[12] = StateHolderUtil.saveList(context, _eeContext);
			state[13] = this._encodingType;
			state[14] = this._deliveryPriority;
			state[15] = this._importance;
			// The Boolean objects are stored as they are, so an unset null flag stays null after a
			// round trip and the binding fallback keeps working.
			state[16] = this._signMail;
			state[17] = this._encrypt;
			state[18] = this._markSubjectConfidential;
			state[19] = this._preventCopying;
			state[20] = this._embeddedFormat;
			state[21] = this._htmlFilter;
			return state;
		}
		
		@Override
		public void restoreState(FacesContext context, Object value) {
			// Assumes the value came from saveState of this class. A shorter array or a different
			// slot order would throw or mix up fields.
			Object[] values = (Object[])value;
			super.restoreState(context, values[0]);
			this._embeddedJson = (String)values[1];
			this._embeddedXml = (String)values[2];
			this._bodyPlain = (String)values[3];
			this._bodyHtml = (String)values[4];
			this._to = (String)values[5];
			this._cc = (String)values[6];
			this._bcc = (String)values[7];
			this._subject = (String)values[8];
			this._from = (String)values[9];
			this._gadgetUrl = (String)values[10];
			this._htmlUrl = (String)values[11];
			// The component from getComponent is passed so that the restored parameters are tied
			// to the current component tree.
			_eeContext = StateHolderUtil.restoreList(context, getComponent(), values[12]);
			this._encodingType = (String)values[13];
			this._deliveryPriority= (String)values[14];
			this._importance = (String)values[15];
			this._signMail = (Boolean)values[16];
			this._encrypt = (Boolean)values[17];
			this._markSubjectConfidential = (Boolean)values[18];
			this._preventCopying = (Boolean)values[19];
			this._embeddedFormat = (String)values[20];
			this._htmlFilter = (String)values[21];
		}
		
		
		//=====================================================
		// Action properties
		//=====================================================
				
		public String getEmbeddedJson(){			
			// String getters follow one pattern. A local value wins. Otherwise the binding is
			// evaluated on every call and never cached, so a bound expression can change between
			// calls. With neither, the result is null.
			if(this._embeddedJson == null) {
	    	    ValueBinding vb = getValueBinding("embeddedJson");
	            if(vb != null) {
	                return (String)vb.getValue(FacesContext.getCurrentInstance());
	            }
	        }
	        return _embeddedJson;
		}
		
		public String getEmbeddedXml(){
			if(this._embeddedXml == null) {
	    	    ValueBinding vb = getValueBinding("embeddedXml");
	            if(vb != null) {
	                return (String)vb.getValue(FacesContext.getCurrentInstance());
	            }
	        }
	        return _embeddedXml;
		}
		
		/**
		 * Example: setTo("") stores a non-null empty string, so the "to" binding is never
		 * consulted and invoke leaves the recipient unset.
		 */
		public String getTo(){
			if(this._to == null) {
	    	    ValueBinding vb = getValueBinding("to");
	            if(vb != null) {
	                return (String)vb.getValue(FacesContext.getCurrentInstance());
	            }
	        }
	        return _to;
		}
		
		public void setTo(String to){
			this._to=to;
		}
		
		
		public String getCc(){
			if(this._cc == null) {
	    	    ValueBinding vb = getValueBinding("cc");
	            if(vb != null) {
	                return (String)vb.getValue(FacesContext.getCurrentInstance());
	            }
	        }
	        return _cc;
		}
		
		public void setCc(String cc){
			this._cc=cc;
		}
		
		
		public String getBcc(){
			if(this._bcc == null) {
	    	    ValueBinding vb = getValueBinding("bcc");
	            if(vb != null) {
	                return (String)vb.getValue(FacesContext.getCurrentInstance());
	            }
	        }
	        return _bcc;
		}
		
		public void setBcc(String bcc){
			this._bcc=bcc;
		}
		
		
		public String getSubject(){
			if(this._subject == null) {
	    	    ValueBinding vb = getValueBinding("subject");
	            if(vb != null) {
	                return (String)vb.getValue(FacesContext.getCurrentInstance());
	            }
	        }
			return _subject;
		}
		
		public void setSubject(String subject){
			this._subject=subject;
		}
		
		
		public String getFrom(){
			if(this._from == null) {
	    	    ValueBinding vb = getValueBinding("from");
	            if(vb != null) {
	                return (String)vb.getValue(FacesContext.getCurrentInstance());
	            }
	        }
	        return _from;
		}
		
		public void setFrom(String from){
			this._from=from;
		}
		
		
		public String getBodyPlain(){
			if(this._bodyPlain == null) {
	    	    ValueBinding vb = getValueBinding("bodyPlain");
	            if(vb != null) {
	                return (String)vb.getValue(FacesContext.getCurrentInstance());
	            }
	        }
			return this._bodyPlain;
		}
		
		public void setBodyPlain(String bodyPlain){
			this._bodyPlain=bodyPlain; 
		}
		
		
		public String getBodyHtml(){
			if(this._bodyHtml == null) {
	    	    ValueBinding vb = getValueBinding("bodyHtml");
	            if(vb != null) {
	                return (String)vb.getValue(FacesContext.getCurrentInstance());
	            }
	        }
			return this._bodyHtml;
		}
		
		public void setBodyHtml(String bodyHtml){
			this._bodyHtml=bodyHtml;
		}
		
		public  String getGadgetUrl() {
			if(this._gadgetUrl == null) {
	    	    ValueBinding vb = getValueBinding("gadgetUrl");
	            if(vb != null) {
	                return (String)vb.getValue(FacesContext.getCurrentInstance());
	            }
	        }
			return this._gadgetUrl;
		}
		
		public  void setGadgetUrl(String gadgetUrl) {
			this._gadgetUrl = gadgetUrl;
		}
		
		public String getHtmlUrl(){
			if(this._htmlUrl == null) {
	    	    ValueBinding vb = getValueBinding("htmlUrl");
	            if(vb != null) {
	                return (String)vb.getValue(FacesContext.getCurrentInstance());
	            }
	        }
			return this._htmlUrl;
		}
		
		public void setHtmlUrl(String htmlUrl){
			this._htmlUrl=htmlUrl;
		}
		
		
		public void setEncodingType(String _encodingType) {
			this._encodingType = _encodingType;
		}
		
		/**
		 * Unlike the boolean getters, the string getters evaluate their bindings against
		 * FacesContext.getCurrentInstance() rather than getFacesContext().
		 */
		public String getEncodingType() {
			if(this._encodingType == null) {
	    	    ValueBinding vb = getValueBinding("encodingType");
	            if(vb != null) {
	                return (String)vb.getValue(FacesContext.getCurrentInstance());
	            }
	        }
			return this._encodingType;
		}
		
		/**
		 * Creates the list on first use. Duplicates are kept and their order follows the order of
		 * the calls.
		 */
		public void addEeContext(Parameter parameter) {
			if(null == this._eeContext) {
				this._eeContext = new ArrayList<Parameter>();
			}
			this._eeContext.add(parameter);
		}
		
		
		/**
		 * Returns null when nothing was added, and otherwise the held list itself, so changes
		 * through it affect the next invoke.
		 */
		public List<Parameter> getEeContext() {
			return this._eeContext;
		}
		
		
	
		public String getEmbeddedFormat() {
			if (this._embeddedFormat == null) {
				ValueBinding vb = getValueBinding("embeddedFormat");
				if (vb != null) {
					return (String) vb.getValue(FacesContext.getCurrentInstance());
				}
			}
			return _embeddedFormat;
		}
		
		public void setEmbeddedFormat(String embeddedFormat) {
			this._embeddedFormat = embeddedFormat;
		}
		
		/**
		 * Boolean getters follow one pattern. A local value wins, then a binding whose null result
		 * counts as false, and false when there is neither.
		 */
		public boolean isEncrypt () {
			if(_encrypt!=null) {
	    	    return _encrypt;
	        }
			ValueBinding _vb = getValueBinding("encrypt");
		    if(_vb != null) {
		        Object _result = _vb.getValue(getFacesContext());
		        if(_result == null) {
		            return false;
		        }
		        // A binding that yields something other than a Boolean throws a ClassCastException
		        // here.
		        return (Boolean)_result;
		    }
		    return false;
		}
		
		public void setEncrypt(boolean encrypt) {
			this._encrypt = encrypt;
		}
		
	
		public boolean isSignMail() {
			if(_signMail!=null) {
	    	    return _signMail;
	        }
			ValueBinding _vb = getValueBinding("signMail");
		    if(_vb != null) {
		        Object _result = _vb.getValue(getFacesContext());
		        if(_result == null) {
		            return false;
		        }
		        return (Boolean)_result;
		    }
		    return false;
		}
		
		public void setSignMail(boolean signMail) {
			this._signMail = signMail;
		}
		
		public String getImportance() {
			if(this._importance == null) {
	    	    ValueBinding vb = getValueBinding("importance");
	            if(vb != null) {
	                return (String)vb.getValue(FacesContext.getCurrentInstance());
	            }
	        }
			return this._importance;
		}
		
		public void setImportance(String importance) {
			this._importance = importance;
		}
		
		public boolean isMarkSubjectConfidential() {
			if(_markSubjectConfidential!=null) {
	    	    return _markSubjectConfidential;
	        }
			ValueBinding _vb = getValueBinding("markSubjectConfidential");
		    if(_vb != null) {
		        Object _result = _vb.getValue(getFacesContext());
		        if(_result == null) {
		            return false;
		        }
		        return (Boolean)_result;
		    }
		    return false;
		}
		
		public void setMarkSubjectConfidential(boolean markSubjectConfidential) {
			this._markSubjectConfidential = markSubjectConfidential;
		}
		
		public String getDeliveryPriority() {
			if(this._deliveryPriority == null) {
	    	    ValueBinding vb = getValueBinding("deliveryPriority");
	            if(vb != null) {
	                return (String)vb.getValue(FacesContext.getCurrentInstance());
	            }
	        }
			return this._deliveryPriority;
		}
		
		public void setDeliveryPriority(String deliveryPriority) {
			this._deliveryPriority = deliveryPriority;
		}
		
		public boolean isPreventCopying() {
			if(_preventCopying!=null) {
	    	    return _preventCopying;
	        }
			ValueBinding _vb = getValueBinding("preventCopying");
		    if(_vb != null) {
		        Object _result = _vb.getValue(getFacesContext());
		        if(_result == null) {
		            return false;
		        }
		        return (Boolean)_result;
		    }
		    return false;		    
		}
		
		public void setPreventCopying(boolean preventCopying) {
			this._preventCopying = preventCopying;
		}
		

		
		/**
		 * Example: htmlFilter set to "" counts as empty, so the default is used. If the default is
		 * also empty, null is returned and invoke sends the HTML body unfiltered.
		 */
		public String getHtmlFilterName() {
			String f = getHtmlFilter();
			if (StringUtil.isEmpty(f)) {
				f = getDefaultHtmlFilter();
			}
			if (StringUtil.isNotEmpty(f)) {
				return f;
			}
			return null;
		}
		
		public String getHtmlFilter() {
			if(_htmlFilter!=null) {
				return _htmlFilter;
			}
			ValueBinding _vb = getValueBinding("htmlFilter");
		    if(_vb != null) {
		    	// The bound value may be null or empty. getHtmlFilterName treats both cases the
		    	// same way.
		    	return (String)_vb.getValue(getFacesContext());
		    }
			return null;
		}
		
		public void setHtmlFilter(String htmlFilter) {
			this._htmlFilter= htmlFilter;
		}
		
		
		/**
		 *  Return the default filter to apply
		 * @return the default filter
		*/
		public String getDefaultHtmlFilter() {
			// Read from the application property on every call, with the literal as the fallback
			// when the property is not set.
			FacesContext context = getFacesContext();
			String f = ApplicationEx.getInstance(context).getProperty("xsp.sendMail.default.htmlfilter", "acf");
			return f;
		}

        
}
