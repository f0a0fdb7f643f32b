/*
 * A file-upload input component that checks an uploaded file and, if it passes, hands it to the
 * model as an UploadedFile. All checking and model writing happens in validate(): the MIME type,
 * then excluded names, then the size limit, and on success the file is written through the "value"
 * binding. updateModel() is left empty. The boolean properties are resolved in a fixed order: an
 * explicitly set value wins, then a value binding, then a default. saveState and restoreState
 * share a fixed ten-slot array layout.
 */
package com.ibm.xsp.component;

import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.complex.Attr;
import com.ibm.xsp.context.FacesContextEx;
import com.ibm.xsp.extsn.ExtsnLogger;
import com.ibm.xsp.extsn.ResourceHandler;
import com.ibm.xsp.http.IUploadedFile;
import com.ibm.xsp.http.UploadUtilities;
import com.ibm.xsp.stylekit.ThemeControl;
import com.ibm.xsp.util.StateHolderUtil;
import com.ibm.xsp.validator.FacesRequiredValidator;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIInput;
import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;
import javax.faces.validator.Validator;

import org.eclipse.core.runtime.Platform;

public class UIFileuploadEx extends UIInputEx implements FacesInputComponent, ThemeControl, FacesAttrsObject {

	/**
	 * Pairs the uploaded file with the name and MIME type that validate() chose for it; this is
	 * the object written into the "value" binding.
	 */
	public static class UploadedFile implements Serializable {
		private static final long serialVersionUID = 1L;

		private String filename;
		private String mimeType;
		private IUploadedFile uploadedFile;

		/**
		 * The file name and MIME type are stored as given, so the caller decides any fallback
		 * values.
		 */
		public UploadedFile ( IUploadedFile uploadedFile, String fn, String mimeType ) {
			this.uploadedFile = uploadedFile;
			this.filename = fn;
			this.mimeType = mimeType;
		}

		public String getFilename() {
			return filename;
		}
		public String getMimeType() {
			return mimeType;
		}
		public IUploadedFile getUploadedFile() {
			return uploadedFile;
		}
		
	}
	
	public static final String COMPONENT_FAMILY = "com.ibm.xsp.Fileupload";
	public static final String COMPONENT_TYPE = "com.ibm.xsp.UIFileuploadEx";
	public static final String RENDERER_TYPE = "com.ibm.xsp.Fileupload";
	public static final String EXCLUDE_ATTR = "excluded";
	public static final String ACCEPT_ATTR = "accept"; 
	
	/**
	 * Each _set flag separates an explicit false from "not set", so the value binding is read only
	 * when the setter was never called.
	 */
	private boolean _disableClientSideValidation;
	private boolean _disableClientSideValidation_set;

	private boolean _disableValidators;
	private boolean _disableValidators_set;
	
	/**
	 * A null here means "not set", which plays the role of the _set flags used by the other
	 * properties.
	 */
	private Boolean _showReadonlyAsDisabled;
	
	private boolean disableModifiedFlag;
	private boolean disableModifiedFlag_set;

	private List<Attr> _attrs;

	public UIFileuploadEx() {
		setRendererType(RENDERER_TYPE);
	}
	
	@Override
	public String getStyleKitFamily() {
		return "InputField.FileUpload";
	}
	
	@Override
	public String getFamily() {
		return COMPONENT_FAMILY;
	}

	/**
	 * Returns null in this class, so validate() falls back to the client file name.
	 */
	public String getFilename() {
		return null;
	}
	
	/**
	 * Returns null in this class, so validate() falls back to the content type reported for the
	 * upload.
	 */
	public String getMimetype() {
		return null;
	}

	// get View Root modified flag bean setting
	private boolean getViewRootModifiedFlagStatus(FacesContext context) {
		// Assumes the view root is a UIViewRootEx; any other root type throws ClassCastException.
		UIViewRootEx root = (UIViewRootEx)context.getViewRoot();
		// The result is inverted because the view root exposes an "enable" flag and this component
		// exposes a "disable" flag.
		return !root.isEnableModifiedFlag();
		
	}
	
	// by default the view root modified flag setting is used
	public boolean isDisableModifiedFlag() {
		// If set in the tag, use this value
		if(disableModifiedFlag_set) {
			return disableModifiedFlag;
		}
		// If this is from a value-binding, then evaluate it
		ValueBinding binding = getValueBinding("disableModifiedFlag"); //$NON-NLS-1$
		if(binding != null) {
			Object result = binding.getValue(getFacesContext());
			if(result != null) {
				// The bound value must be a Boolean; another type throws ClassCastException.
				return (Boolean)result;
			}
		}
		// Used when the property is neither set nor bound, or when the binding yields null.
		return getViewRootModifiedFlagStatus(getFacesContext());
	}

	public void setDisableModifiedFlag(boolean disableModifiedFlag) {
		this.disableModifiedFlag = disableModifiedFlag;
		this.disableModifiedFlag_set = true;
	}
	
	public boolean isDisableClientSideValidation(){
		if(_disableClientSideValidation_set) {
            return _disableClientSideValidation;
        }
        ValueBinding valueBinding = getValueBinding("disableClientSideValidation"); //$NON-NLS-1$
        if (valueBinding != null) {
            Object result = valueBinding.getValue(getFacesContext());
            // A binding that evaluates to null counts as false.
            if(result == null) {
            	return false;
            } else {
            	return (Boolean) result;
            }
        }
        return false;
	}

	public void setDisableClientSideValidation( boolean disableClientSideValidation ) {
		this._disableClientSideValidation = disableClientSideValidation;
		this._disableClientSideValidation_set = true;
	}
	
	public boolean isDisableValidators() {
		if(_disableValidators_set) {
            return _disableValidators;
        }
        ValueBinding valueBinding = getValueBinding("disableValidators"); //$NON-NLS-1$
        if (valueBinding != null) {
            Object result = valueBinding.getValue(getFacesContext());
            if(result == null) {
            	return false;
            } else {
            	return (Boolean) result;
            }
        }
        return false;
	}
	
	public void setDisableValidators(boolean disableValidators) {
		this._disableValidators = disableValidators;
		this._disableValidators_set = true;
	}
	
	public boolean isShowReadonlyAsDisabled() {
		if(_showReadonlyAsDisabled != null) {
			return _showReadonlyAsDisabled;
		}
		ValueBinding valueBinding = getValueBinding("showReadonlyAsDisabled"); //$NON-NLS-1$
		if(valueBinding != null) {
			Boolean result = (Boolean)valueBinding.getValue(getFacesContext());
            if (result != null) {
                return result;
            }
		}
		return false;
	}
	
	public void setShowReadonlyAsDisabled(boolean showReadonlyAsDisabled) {
		this._showReadonlyAsDisabled = showReadonlyAsDisabled;
	}

	public List<Attr> getAttrs() {
		return _attrs;
	}

	/**
	 * The list is created on first use, so getAttrs() returns null until an Attr is added or set.
	 */
	public void addAttr(Attr attrEntry) {
		if(_attrs==null) {
			_attrs = new ArrayList<Attr>();
		}
		_attrs.add(attrEntry);
	}

    public void setAttrs(List<Attr> attrEntries) {
        _attrs = attrEntries;
    }
	
	// The model is updated from validate(), so nothing is done here
	@Override
	public void updateModel(FacesContext context) {
	}

    // The renderer handles the children itself
    @Override
    public boolean getRendersChildren() {
        return true;
    }

	@Override
	public void validate(FacesContext context) {
		// The superclass runs conversion and validation first; an already invalid component is not
		// checked any further.
		super.validate(context);
		if(!isValid()) {
			return;
		}
		// The local value is expected to be an IUploadedFile; any other type throws
		// ClassCastException.
		IUploadedFile uploadedFile = (IUploadedFile) getLocalValue();

		// no uploaded file, so there is nothing to validate
		if (uploadedFile == null) {
			return;
		}
		
		// no client file name, so there is nothing more to validate
		if(StringUtil.isEmpty(uploadedFile.getClientFileName())) {
			logMessage(StringUtil.format(ResourceHandler.getLoggingString("warn.UIFileuploadEx.Nofilenamefoundforuploadedfilecon"), //$NON-NLS-1$ 
					getClientId(context)));
			return;
		}

		String filename = uploadedFile.getClientFileName();
		// Stays false on platforms other than AIX, so the character check below runs only on AIX.
		boolean aixChar = false;
		// On AIX, check the URL-encoded file name for the characters listed in checkAIXChar
		if (Platform.OS_AIX.equals(Platform.getOS()) && StringUtil.isNotEmpty(filename)){
			String tempFile = null;
			try {
				// URL-encoding turns multi-byte characters into uppercase percent escapes, which
				// is the form checkAIXChar compares against.
				tempFile = URLEncoder.encode(filename, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// UTF-8 support is required on every Java platform, so this branch is not expected
				// to run.
				throw new IllegalArgumentException(e.getMessage());
			}
			aixChar = checkAIXChar( tempFile );
		}
		
		// Names that are null, an empty quoted string or contain flagged
		// AIX characters are rejected as invalid.
		if ( filename != null && !filename.equals("\"\"") && !aixChar) { //$NON-NLS-1$
			// MIME type as reported for the uploaded file
			String itemMimeType = uploadedFile.getContentType();
			// A missing MIME type is only logged; the null is still passed to the acceptance check
			// below.
			if(itemMimeType==null) {
				logMessage(StringUtil.format(ResourceHandler.getLoggingString("warn.UIFileuploadEx.nomimetypefoundforfile0"), //$NON-NLS-1$ 
						filename));
			}	
			// The checks run in order (MIME type, excluded name, size); the first one that fails
			// marks the component invalid, clears the local value and returns.
			boolean validMimeType = UploadUtilities.isFileAnAcceptedFile(this, context, itemMimeType, ResourceHandler.getString("UIFileuploadEx.UnacceptedContentType0")); //$NON-NLS-1$
			
			if (!validMimeType) {
				// The accept attribute is read here only to put it in the log message.
				String expected_attr = (String)getAttributes().get(ACCEPT_ATTR);
				logMessage(StringUtil.format(ResourceHandler.getLoggingString("warn.UIFileuploadEx.File0doesnotmeettheacceptedcriter"), //$NON-NLS-1$ 
						filename, expected_attr, getClientId(context)));
				// If the file doesn't match, we set it invalid and don't set a local value
				setValid(false);
				// Clearing the local value leaves nothing to be written to the model for this
				// request.
				setValue(null);
				return;
				
			} else {
				boolean isExcludedFile = UploadUtilities.isFileAnExcludedFile(this, context, filename, ResourceHandler.getString("UIFileuploadEx.UnacceptedExtentionType0")); //$NON-NLS-1$
				
				if (isExcludedFile) {
					String exclude_attr = (String)getAttributes().get(EXCLUDE_ATTR);
					logMessage(StringUtil.format(ResourceHandler.getLoggingString("warn.UIFileuploadEx.File0isontheexcludedlist1control2"), //$NON-NLS-1$
							filename, exclude_attr, getClientId(context)));
					// If the file doesn't match, we set it invalid and don't set a local value
					setValid(false);
					setValue(null);
					return;
					
				} else {
					long uploadedFileSize = uploadedFile.getContentLength();
					// The size limit applied here is the one that getFileUploadSizeLimit() reports
					// in the log message.
					boolean exceedsFileSizeLimit = UploadUtilities.isFileExceedingSizeLimit(this, context, filename, uploadedFileSize, ResourceHandler.getString("UIFileuploadEx.UnacceptedFileSize0KbExceedsSizeL"));
					
					if(exceedsFileSizeLimit) {
						logMessage(StringUtil.format(ResourceHandler.getLoggingString("warn.UIFileuploadEx.File0ofsize1exceedsthemaxfileuplo"), //$NON-NLS-1$
								filename, new Long(uploadedFileSize), new Long(UploadUtilities.getFileUploadSizeLimit()), getClientId(context)));
						setValid(false);
						setValue(null);
						return;
					}
					
					// Without a value binding nothing is stored from here, and the file stays as
					// the local value.
					ValueBinding valueBinding = getValueBinding("value"); //$NON-NLS-1$
					if (valueBinding!=null) {
						// Validation passed: store the file, its name and the mime type
						// through the value binding
						String fileName = getFilename();
						if(StringUtil.isEmpty(fileName)) {
							// When none is specified, use the client file name
							fileName = uploadedFile.getClientFileName();
						}
						String mimeType = getMimetype();
						if(StringUtil.isEmpty(mimeType)) {
							// When none is specified, use the type reported for the uploaded file
							mimeType = itemMimeType;
						}
						// Example: a client file "report.pdf" sent as "application/pdf", with
						// getFilename() returning null, gives UploadedFile(file, "report.pdf",
						// "application/pdf").
						UploadedFile uploaded = new UploadedFile( uploadedFile, fileName, mimeType );
						valueBinding.setValue(context, uploaded);
						// set the local value to null so that
						// the normal 'value' is reread to be displayed
						setValue(null);
						setLocalValueSet(false);
					}
				} 	
			}
			
		} else {
			// Reached when the name is null, is the two-character quoted empty string, or contains
			// a listed AIX sequence; this branch adds an error FacesMessage under the component's
			// client id as well as logging it.
			String err = StringUtil.format(ResourceHandler.getString("UIFileuploadEx.Invalidfilename0"), // $NON-NLS-1$
					filename );
			logMessage(err);
			context.addMessage(getClientId(context), new FacesMessage(FacesMessage.SEVERITY_ERROR, err, err));
			setValid(false);
			setValue(null);
		}
	}

	@Override
	protected void validateValue(FacesContext context, Object newValue) {
		// Both flags return before super.validateValue, so the component's attached validators do
		// not run when either flag is on.
		if( (context instanceof FacesContextEx) && ((FacesContextEx)context).isDisableValidators() ) {
			return;
		}
		
		if(isDisableValidators()){
			return;
		}
		super.validateValue(context, newValue);
	}
	
	/*
	 * Required support
	 */
    private boolean required_set;

    @Override
    public void setRequired(boolean required) {
        super.setRequired(required);
        // Records an explicit setting so that isRequired() no longer infers "required" from the
        // attached validators.
        required_set = true;
    }
    
    @Override
    public boolean isRequired() {
        if(super.isRequired()) {
            return true;
        }
        // If required is neither set nor value-bound, an associated required
        // validator makes the component required.
        if(!required_set && getValueBinding("required")==null) {
            // Example: with no required attribute and no binding, an attached
            // FacesRequiredValidator makes this return true.
            FacesRequiredValidator v = findRequiredValidator();
            if(v!=null) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getRequiredMessage() {
        // A non-empty message on the validator takes precedence over the component's own required
        // message.
        FacesRequiredValidator v = findRequiredValidator();
        if(v!=null) {
            String s = v.getRequiredMessage();
            if(StringUtil.isNotEmpty(s)) {
                return s;
            }
        }
        return super.getRequiredMessage();
    }
    
    private FacesRequiredValidator findRequiredValidator() {
        // Returns the first FacesRequiredValidator in the order the validators were added, or null
        // if there is none.
        Validator[] validators = getValidators();
        for( int i=0; i<validators.length; i++ ) {
            Validator v = validators[i];
            if(v instanceof FacesRequiredValidator) {
                return (FacesRequiredValidator)v;
            }
        }
        return null;
    }

	@Override
	public Object saveState(FacesContext context) {
		// The slot order must match restoreState exactly; adding a field means growing the array
		// and updating both methods.
		Object[] values = new Object[10];
		values[0] = super.saveState(context);
        values[1] = required_set;
        values[2] = _disableClientSideValidation_set;
		values[3] = _disableClientSideValidation;
		values[4] = _disableValidators_set;
		values[5] = _disableValidators;
		values[6] = _showReadonlyAsDisabled;
		values[7] = StateHolderUtil.saveList(context, _attrs);
		values[8] = disableModifiedFlag;
		values[9] = disableModifiedFlag_set;

		return (Object) values;
	}

	@Override
	public void restoreState(FacesContext context, Object state) {
		Object values[] = (Object[]) state;
		super.restoreState(context, values[0]);
        // These unboxing casts expect state produced by this class's saveState.
        required_set = (Boolean)values[1];
        _disableClientSideValidation_set = (Boolean)values[2];
        _disableClientSideValidation = (Boolean)values[3];
        _disableValidators_set = (Boolean)values[4];
        _disableValidators = (Boolean)values[5];
        // May restore null, which keeps the property in its "not set" state.
        _showReadonlyAsDisabled = (Boolean)values[6];
		_attrs = StateHolderUtil.restoreList(context, this, values[7]);
		disableModifiedFlag = (Boolean)values[8];
		disableModifiedFlag_set = (Boolean)values[9];
 	}
	

	private void logMessage(String message) {
		// Messages are dropped when the logger's warn level is disabled.
		if(ExtsnLogger.get().isWarnEnabled()) {
			ExtsnLogger.get().warn(message, new Object[0]);
		}
	}
	
	/**
	 * Checks whether the URL-encoded file name contains any of the listed characters.
	 * @param filename the URL-encoded file name
	 */
	private boolean checkAIXChar(String filename){
		
		// Returns true if the encoded name contains any of the fixed percent-encoded sequences
		// below; contains() is case-sensitive and relies on URLEncoder writing uppercase hex.
		if( filename.contains("%E8%9D%94") || filename.contains("%E8%9D%95") ){
			return true;
		}
		
		if( filename.contains("%E8%9D%96") || filename.contains("%E8%9D%97") ){
			return true;
		}
		if( filename.contains("%E8%9D%98") || filename.contains("%E8%9D%99") ){
			return true;
		}
		if( filename.contains("%E8%9D%9A") || filename.contains("%E8%9D%9B") ){
			return true;
		}
		if( filename.contains("%E8%9D%9C") || filename.contains("%E8%9D%9D") ){
			return true;
		}
		if( filename.contains("%E8%9E%82") || filename.contains("%E8%9E%84") ){
			return true;
		}
		if( filename.contains("%E8%9E%8A") || filename.contains("%E2%84%96") ){
			return true;
		}
		if( filename.contains("%E2%84%A1") || filename.contains("%E2%85%A0") ){
			return true;
		}
		if( filename.contains("%E2%85%A1") || filename.contains("%E2%85%A2") ){
			return true;
		}
		if( filename.contains("%E2%85%A3") || filename.contains("%E2%85%A4") ){
			return true;
		}
		if( filename.contains("%E2%85%A5") || filename.contains("%E2%85%A6") ){
			return true;
		}
		if( filename.contains("%E2%85%A7") || filename.contains("%E2%85%A8") ){
			return true;
		}
		if( filename.contains("%E2%85%A9") || filename.contains("%E3%88%B1") ){
			return true;
		}
		
		// None of the listed sequences was found.
		return false;
	}
}
