package com.ibm.xsp.client;

import com.ibm.jscript.std.FunctionObject;

/**
 * A class defining the API of client-side MXSP runtime methods.
 */
public abstract class XSP {
	
	/**
	 * The last timestamp when a form was submitted. The value is given in milliseconds.
	 */
	public long lastSubmit;
	
	/**
	 * The submit latency(j) is the minimum amount of time that has elapsed between two XSP form submission.
	 */
	public int submitLatency;
	
	/**
	 * By default, all required fields are validated upon submission, even if the node is not editable. You can turn off the validation of these fields by setting
	 * the following property to false. Although it does not have much sense, editable fields set as required must always be validated.
	 */
	public boolean validateAllFields;

	/**************************************************************************************************************
	 * Dojo Module
	 **************************************************************************************************************/
	public abstract Object djRequire(String moduleName);

	
	/**************************************************************************************************************
	 * Core Submit API 
	 **************************************************************************************************************/
	
	/**
	 * Adds a function that will be executed before the process of form submission takes place.
	 * Registered pre submit functions are executed in the order of registration.
	 * If a pre submit function returns false, the form submission is cancelled and the following pre submit functions are not executed.
	 */
	public abstract void addPreSubmitListener(String formId, FunctionObject preSubmitFunction, String id, String token);

	/**
	 * Adds a function which is called just before the form submit and allows to obtain a javascript query
	 * string which should be appended at the end of the form action URL in order to make additional parameters available to the Java code.
	 * Registered query submit functions are executed in the order of registration.
	 * Every query submit function registered using this method should return a query string containing a valid state information in the form:
	 * queryString: "key1=value1&key2=value2&key3=value3",
	 * @param querySubmitFunction a function having the form:
	 * function(){
	 *		//code here..
	 *		var s = "key1=value1&key2=value2&key3=value3"; //URL encoded query string to be appended at the end of form.action (form.action?key=value...) 
	 *		return s;
	 *	}
	 */
	public abstract void addQuerySubmitListener(String formId, FunctionObject querySubmitFunction, String id, String token);
	
	
	/**
	 * Function using the canSubmit.lock variable
	 * @return
	 */
	public abstract boolean canSubmit();
	
	/**
	 * Resets the submit lock. Allows other submits to come in.
	 */
	public abstract void allowSubmit();
	
	/**
	 * Set the value of HtmlValueHolder i.e. input hidden
	 * @param key
	 */
	public abstract void setSubmitValue( final String key );
	
	/**************************************************************************************************************
	 * Validation API 
	 **************************************************************************************************************/
	
	public abstract void alert(String message);
	
	/**
	 * Shows an error message through the client runtime; unlike alert, the name suggests error
	 * styling, but only the signature is given here.
	 */
	public abstract void error(String message);

	
    /**
     * Ask a confirmation question
     * 
     * @param message
     * @return true if answer is yes
     */
    public abstract boolean confirm(String message);


	/**
	 * Attaches validation to the field identified by formId: the required check, an optional
	 * converter, then any number of further validators in the varargs array, which may be empty.
	 */
	public abstract void attachValidator(
			String formId, 
			RequiredValidator mandatoryValidator,
			Converter converter,
			Validator... validators);
	
	/**
	 * 
	 * 
	 * @param formId
	 *            (optional) The HTML form being validated
	 *            
	 * @return boolean
	 *            Returns true if all the validators return true
	 *            or the form does not have any validator.
	 */
	public abstract boolean validateAll( String formId );
	
	/**
	 * Return the value of a field
	 * @param element
	 * @return
	 */
	public abstract String getFieldValue( Object element );

	/**
	 * Return the value of a field
	 * @param element
	 * @return
	 */
	public abstract Object getDijitFieldValue( Object element );
	/**
	 * Display a validation error message for element with form id and errorMessage
	 * @param submittingFormId
	 * @param errorMessage
	 */
	public abstract void validationError(String submittingFormId, String errorMessage);

	
	
	
	
	
	
	/**************************************************************************************************************
	 * Event API 
	 **************************************************************************************************************/
	
	
	public abstract void 
		attachEvent(
			String formId, 
			final String event, 
			final String name, 
			final FunctionObject body, 
			boolean conditional, 
			boolean isSaveNeeded, 
			String dojoType );

	/**
	 * 
	 * @param object - dijit or DOM element
	 * @param event
	 * @param name
	 * @param body - javascript
	 * @param conditional
	 * @param isSaveNeeded
	 * @param dojoType
	 */
	public abstract boolean
		fireEvent(   
			Object object,
			final String event, 
			final String name, 
			final FunctionObject body, 
			boolean conditional, 
			boolean isSaveNeeded, 
			String dojoType );

	
	/**
	 * Scrolls the browser window to the given horizontal and vertical offsets in pixels.
	 */
	public abstract void scrollWindow(  int ofsX, int ofsY   );

	
	
	
	/**************************************************************************************************************
	 * Dirty Page Detection API 
	 **************************************************************************************************************/
	
	/**
	 * NOTE: to be loaded in onLoad method.
	 * @param formId
	 */
	public abstract void attachDirtyListener( String formId );

	/**
	 * 
	 * @param formId
	 */
	public abstract void attachDirtyUnloadListener( String formId );	
	
	/**************************************************************************************************************
	 * Partial Refresh API 
	 **************************************************************************************************************/
	
	/**
	 * 
	 * @param id
	 * @param eventName
	 * @param preSubmitValidateForm
	 * @param partialRefreshId
	 * @param onStartFunction
	 * @param disableValidators
	 * @param dojoType
	 * @param onCompleteAction
	 * @param onErrorAction
	 * @param onSuccessAction
	 */
	public abstract void
		attachPartial(  String id, 
						String eventName,
						String preSubmitValidateForm,
						String partialRefreshId,
						
						
						FunctionObject onStartFunction,
						boolean disableValidators,
						String dojoType,
											
						final FunctionObject onCompleteAction,
						final FunctionObject onErrorAction,
						final FunctionObject onSuccessAction
		);
	
	// GET using DOJO to make async requests
	public abstract boolean
		partialRefreshGet(  String id, Object options );
	
	// POST using DOJO to make async requests
	public abstract boolean
		partialRefreshPost(  String id, Object options );
	
	
	/**
	 * Wires a confirmation prompt on the given event of element id; message is the question shown
	 * before target is submitted.
	 */
	public abstract void attachSimpleConfirmSubmit( final String id, final String event, final String target, final String message  );

	/**
	 * Binds a compiled script function to an event of the element with the given id.
	 */
	public abstract void attachClientFunctionObject(
			String id,
			String event,
			FunctionObject fn);
	
	/**
	 * Binds script source text, rather than a compiled function, to an event of the element with
	 * the given id.
	 */
	public abstract void attachClientScript(
			String id,
			String event,
			String script);
	
	/**
	 * Prepares a collapsible section element; isCollapsed gives its initial state.
	 */
	public abstract void initSectionScript(
			String id,
			String type,
			boolean isCollapsed );
	
	/**
	 * Expands the section when show is true and collapses it when false.
	 */
	public abstract void showSection( String sectionId, boolean show );

	/**
	 * Publishes a named event with its source object; form scopes the event to one form.
	 */
	public abstract void publishEvent( String ename, Object source, String form );
	
	/**
	 * Sends an event with an attached data payload to a single control within the given form.
	 */
	public abstract void dispatchEvent( Object control, String event, Object data, String form );
	
	/**
	 * Records a mode object against the component with the given client id.
	 */
	public abstract void setComponentMode(String id, Object obj );
	
	/**
	 * Queues a function to be run when the page has finished loading.
	 */
	public abstract void addOnLoad( FunctionObject  f );
	
	/**
	 * Show /hide the columns of a view based on the state of the viewColumn Checkboxes
	 * @param viewId
	 * @param checkBoxGroupId
	 */
	public abstract void attachViewColumnCheckboxToggler(String viewId,
			String checkBoxGroupId);

	/**
	 * Call this method to determine if a row with the identifier matching the specified "rowId" is selected in 
	 * a XSP Data Viewer with the supplied "viewId"
	 * 
	 * @param viewId - the Id / clientId of the Data Vuewer Panel component
	 * @param rowId - the xp:dominoView > rowIdentifier
	 * @return
	 */
	public abstract boolean isViewPanelRowSelected(String viewId, String rowId);

	
	/**
	 * Client-side validator contract; a false result from validate marks the value as invalid.
	 */
	public static interface Validator {
		
		
		/**
		 * Validates a field.
		 * @param value
		 * @return
		 */
		public boolean validate(
				String value,
				Object context );
	}
	
	
	/**
	 * Converts the submitted string into a typed value; sourceId names the field the value came
	 * from.
	 */
	public static interface Converter {
		
		public Object convert(
				String value,
				String sourceId );
		
	}
	
	/**
	 * The constructors of these nested validator and converter types only take their settings; the
	 * bodies are empty, so no value is kept in this class.
	 */
	public abstract 
	 class RequiredValidator implements Validator {
		
		public RequiredValidator( String message ){}
	}

	
	public abstract 
	 class DateTimeRangeValidator implements Validator {
		
		/**
		 * Both ends of the range are given as strings, not as parsed dates.
		 */
		public DateTimeRangeValidator( String startDateTime, String EndDateTime, String message ){}
	}
	
	public abstract
	 class LengthValidator implements Validator {
		
		/**
		 * Integer bounds are boxed, so either end can be null.
		 */
		public LengthValidator( Integer min, Integer max, String message ){}
	}
	
	public abstract 
		class NumberRangeValidator implements Validator {
		
		/**
		 * Double bounds are boxed, so either end can be null.
		 */
		public NumberRangeValidator( Double min, Double max, String message ){}
	}

	public abstract
		class RegExpValidator implements Validator {
		
		public RegExpValidator( String regEx, String message ){}
	}

	public abstract 
		class ExpressionValidator implements Validator {
		
		public ExpressionValidator( String expression, String message ){}
	}
	
	
	public abstract 
		class IntConverter implements Converter {
		
		public IntConverter( String message ){}
	}

	public abstract 
		class NumberConverter implements Converter {
		
		/**
		 * Separators are passed in so parsing can follow a locale other than the default.
		 */
		public NumberConverter( String decSeparator, String thousandsSeparator, String message ){}
	}
	
	
	/**
	 * Date Time converter 
	 */
	public abstract
		class DateTimeConverter implements Converter {
		
		public DateTimeConverter( String format, String dateType, String message ){}
	}
	
	
	public abstract
		class TimeConverter implements Converter {
		
		public TimeConverter( String format, String message ){}
	}

	public abstract
		class DateConverter implements Converter {
		
		public DateConverter( String format, String message ){}
	}
	
	
	
	
	/**************************************************************************************************************
	 * Utils 
	 **************************************************************************************************************/
	
	public abstract Object findForm( String id );
	
	/**
	 * Looks for an ancestor of the element with the given id whose tag name matches tag.
	 */
	public abstract Object findParentByTag( String id, String tag );
	
	public abstract Object getElementById( String id );
	
	/**
	 * String helpers exposed to client script, alongside the element lookup functions.
	 */
	public abstract boolean startsWith( String s, String prefix );
	
	public abstract boolean endsWith( String s, String suffix );
	
	/**
	 * Converts a DOM node to a string.
	 */
	public abstract String serialize( Object node );
	
	/**
	 * Sets the cookie that carries the client time zone to the server.
	 */
	public abstract void initTimeZoneCookie();
	
	
	
	// JSON
	
	public abstract String toJson( Object obj );
	
	/**
	 * Reverse of toJson: parses a JSON string into an object.
	 */
	public abstract Object fromJson( String s );
	
	
	
	
}
