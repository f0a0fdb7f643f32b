/*
 * Builds a Notes mail document from bean-style properties and sends it. The setters only store
 * values, and nothing happens until send() reads them all. send() creates a Memo in the current
 * database and adds address, importance, confidentiality, encryption and priority items. It then
 * writes a multipart/related Body whose multipart/alternative child holds one part for each
 * non-null body among plain text, embedded JSON, embedded XML and HTML. When no embedded payload
 * is given but an HTML or gadget URL is, the payload is generated from those URLs and the
 * eeContext parameters. MIME conversion on the session is switched off while the Body is built and
 * restored after the document is sent.
 */
package com.ibm.xsp.mime;

import com.ibm.commons.util.StringUtil;
import com.ibm.commons.util.TextUtil;
import com.ibm.commons.util.io.json.JsonException;
import com.ibm.commons.util.io.json.JsonFactory;
import com.ibm.commons.util.io.json.JsonGenerator;
import com.ibm.commons.util.io.json.JsonJavaObject;
import com.ibm.xsp.FacesExceptionEx;
import com.ibm.xsp.complex.Parameter;
import com.ibm.xsp.domino.DominoLogger;
import com.ibm.xsp.domino.ResourceHandler;
import com.ibm.xsp.model.domino.DominoUtils;
import com.ibm.xsp.util.FacesUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.faces.context.FacesContext;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.MIMEEntity;
import lotus.domino.MIMEHeader;
import lotus.domino.NotesException;
import lotus.domino.Session;
import lotus.domino.Stream;

public class MimeMessage {
    // Mime content types
    public static final String EMBED_XML = "application/embed+xml;charset=UTF-8"; //$NON-NLS-1$
	/**
	 * Each type string is passed to MimeBodyPart.setContent and is later compared, ignoring case,
	 * to choose how send() sets and encodes the part.
	 */
	public static final String EMBED_JSON = "application/embed+json;charset=UTF-8"; //$NON-NLS-1$
	public static final String TEXT_HTML = "text/html;charset=UTF-8"; //$NON-NLS-1$
	public static final String TEXT_PLAIN = "text/plain;charset=UTF-8"; //$NON-NLS-1$
    
	private String _to;
	private String _cc;
	private String _bcc;
	private String _subject;
	private String _from;
	private String _gadgetUrl;
	private String _htmlUrl;
	private String _bodyPlain;
	private String _bodyHtml;
	private String _embeddedJson;
	private String _embeddedXml;
	/**
	 * Only the exact, case-sensitive value "xml" selects XML generation in send(); any other
	 * value, null included, takes the JSON branch.
	 */
	private String _embeddedFormat = "json";
    private String _encodingType;
    /**
     * These name/value pairs become the context element or key of a payload that send() generates;
     * they are ignored when the payload is supplied directly.
     */
    private List<Parameter> _eeContext;
    private String _importance;
    private boolean _markSubjectConfidential;
    private String _deliveryPriority;
    private boolean _preventCopying;
    private boolean _encrypt;
    private boolean _signMail; 

	/**
	 * Returns true on every path that does not throw, even when no recipient is set and nothing is
	 * sent. Notes and MIME failures reach the caller as FacesExceptionEx.
	 */
	public boolean send() {

		String to = getTo();
		String cc = getCc();
		String bcc = getBcc();
		String subject = getSubject();
        String from = getFrom();
		String htmlText = getBodyHtml();
		String plainText = getBodyPlain();
		String eeJson = getEmbeddedJson();
		String eeXml = getEmbeddedXml();
		String embeddedFormat = getEmbeddedFormat();
		String gadgetUrl = getGadgetUrl();
		String htmlUrl = getHtmlUrl();
		String encodingType = getEncodingType();
		String importance = getImportance();
		List<Parameter> parameters = getEeContext();
		Database db = DominoUtils.getCurrentDatabase();
		// At least one of to, cc or bcc must be non-empty; otherwise no document is created and
		// only a debug trace is written.
		if ( (StringUtil.isNotEmpty(to) || StringUtil.isNotEmpty(cc) || StringUtil.isNotEmpty(bcc)) ) {
			try {
				Session session = DominoUtils.getCurrentSession();
				Document doc = db.createDocument();

				doc.appendItemValue("Form", "Memo"); //$NON-NLS-1$ //$NON-NLS-2$
				String[] addressees = (String[]) null;
				List<String> list = null;
				Vector<String> v = null;
					
				if (StringUtil.isNotEmpty(to)) {
					// Splitting on commas keeps the spaces around names, so "a@x, b@x" yields
					// "a@x" and " b@x"; a trailing comma adds no empty entry, because String.split
					// drops trailing empty strings.
					addressees = to.split(","); //$NON-NLS-1$
					list = Arrays.asList(addressees);
					v = new Vector<String>(list);
					doc.appendItemValue("SendTo", v); //$NON-NLS-1$
					v.clear();
				}
				if (StringUtil.isNotEmpty(cc)) {
					addressees = cc.split(","); //$NON-NLS-1$
					list = Arrays.asList(addressees);
					v = new Vector<String>(list);
					doc.appendItemValue("CopyTo", v); //$NON-NLS-1$
					v.clear();
				}
				if (StringUtil.isNotEmpty(bcc)) {
					addressees = bcc.split(","); //$NON-NLS-1$
					list = Arrays.asList(addressees);
					v = new Vector<String>(list);
					doc.appendItemValue("BlindCopyTo", v); //$NON-NLS-1$
					v.clear();
				}

				if (StringUtil.isNotEmpty(importance)) {
					// The match ignores case, so "HIGH" gives "1" and "low" gives "3"; any other
					// value, such as "Normal", adds no Importance item.
					if (StringUtil.equalsIgnoreCase(importance, "High")) {
						doc.appendItemValue("Importance", "1"); //$NON-NLS-1$
					}
					if (StringUtil.equalsIgnoreCase(importance, "Low")) {
						doc.appendItemValue("Importance", "3"); //$NON-NLS-1$
					}
				}

				if (isMarkSubjectConfidential()) {
					// The localized confidential prefix is placed before the subject. The
					// Classification and confidential-string items are added even when there is no
					// subject, so a confidential mail may have no Subject item at all.
					if (StringUtil.isNotEmpty(subject)) {
						// adding a subject item only if we have a subject
						doc.appendItemValue("Subject",
								ResourceHandler.getString("MimeMessage.Confidential") + subject); //$NON-NLS-1$
					}
					doc.appendItemValue("Classification", "Confidential"); //$NON-NLS-1$
					doc.appendItemValue("ConfidentialString", "Confidential"); //$NON-NLS-1$
					doc.appendItemValue("confString", "Confidential"); //$NON-NLS-1$
				}
				else if (StringUtil.isNotEmpty(subject)) {
					// adding a subject item only if we have a subject
					doc.appendItemValue("Subject", subject);
				} 

				if (isEncrypt()) {
					doc.appendItemValue("encrypt", "1"); //$NON-NLS-1$ 
				}
				if(isPreventCopying()) {
					doc.appendItemValue("$KeepPrivate", "1"); //$NON-NLS-1$
				}

				String deliveryPriority = getDeliveryPriority();
				if (StringUtil.isNotEmpty(deliveryPriority)) {
					// The same case-insensitive mapping as importance applies: "High" gives "H"
					// and "Low" gives "L", and other values add nothing.
					if (StringUtil.equalsIgnoreCase(deliveryPriority, "High")) {
						doc.appendItemValue("DeliveryPriority", "H"); //$NON-NLS-1$ 
					}
					if (StringUtil.equalsIgnoreCase(deliveryPriority, "Low")) {
						doc.appendItemValue("DeliveryPriority", "L"); //$NON-NLS-1$ 
					}
				}
				
				// The session's current setting is saved so it can be put back once the document
				// has been sent.
				boolean convertMime = session.isConvertMime();
				session.setConvertMIME(false);
				
				// The tree is a related root holding an alternative child; the loop below adds
				// each body part under the alternative entity, not under the root.
				MIMEEntity topRelated = doc.createMIMEEntity("Body"); //$NON-NLS-1$
				MIMEHeader header = topRelated.createHeader("Content-Type"); //$NON-NLS-1$
				header.setHeaderVal("multipart/related");  //$NON-NLS-1$
				
				MIMEEntity topAlternative = topRelated.createChildEntity();
				header = topAlternative.createHeader("Content-Type"); //$NON-NLS-1$
				header.setHeaderVal("multipart/alternative");  //$NON-NLS-1$
				
				// A relative URL is made absolute after the current database's string form is
				// placed in front of it, so "/page.xsp" becomes that string plus "/page.xsp"
				// before makeUrlAbsolute runs.
				if(StringUtil.isNotEmpty(htmlUrl) && htmlUrl.startsWith("/")) { //$NON-NLS-1$
					htmlUrl = FacesUtil.makeUrlAbsolute(FacesContext.getCurrentInstance(), DominoUtils.getCurrentDatabase() + htmlUrl);
				}
				StringBuffer xml = new StringBuffer();
	            // XML is generated only when the format is "xml" and no eeXml was given. If the
	            // format is "xml" but eeXml is already set, control falls to the JSON branch, so a
	            // JSON payload may also be generated from the URLs.
	            if (StringUtil.equals("xml", embeddedFormat) && StringUtil.isEmpty(eeXml)) { //$NON-NLS-1$
	                if (StringUtil.isNotEmpty(htmlUrl) || StringUtil.isNotEmpty(gadgetUrl)) {
	                      // For example, with gadgetUrl "g.xml", no htmlUrl and one parameter
	                      // id=7, this yields
	                      // "<embed><gadget>g.xml</gadget><context><id>7</id></context></embed>".
	                      xml.append("<embed>"); //$NON-NLS-1$
	                      if (StringUtil.isNotEmpty(htmlUrl)) {
	                          // htmlUrl goes through makeUrlAbsolute again here, even after the
	                          // leading-slash rewrite above, and is then escaped for XML.
	                          xml.append("<url>" + TextUtil.toXMLString(FacesUtil.makeUrlAbsolute(FacesContext.getCurrentInstance(),htmlUrl)) + "</url>"); //$NON-NLS-1$
	                      }
	                      if (StringUtil.isNotEmpty(gadgetUrl)) {
	                        xml.append("<gadget>" + TextUtil.toXMLString(gadgetUrl) + "</gadget>"); //$NON-NLS-1$
	                      }
	                      if (parameters != null && parameters.size() != 0) {
	                          xml.append("<context>"); //$NON-NLS-1$
	                          for (int i= 0; i < parameters.size(); i++) {
	                            Parameter param = parameters.get(i);
	                            String name = param.getName();
	                            String value = param.getValue();
	                            // Parameter names are inserted without escaping, so each
	                            // becomes its own element inside context; values are escaped.
	                            xml.append("<" + name + ">" + TextUtil.toXMLString(value) + "</" + name + ">"); //$NON-NLS-1$
	                          }
	                          xml.append("</context>"); //$NON-NLS-1$
	                      }
	                      xml.append("</embed>"); //$NON-NLS-1$
	                      eeXml = xml.toString();
	                 }
	            } else {
	                // The context object is added to the payload only when there are parameters,
	                // so with no eeContext the JSON has just the url and gadget keys.
	                JsonJavaObject o = new JsonJavaObject();
	                JsonJavaObject context = new JsonJavaObject();
	                // An eeJson that was supplied is kept as given. With neither URL set, eeJson
	                // stays as it was, possibly null, and then no JSON part is built.
	                if (StringUtil.isEmpty(eeJson) && (StringUtil.isNotEmpty(gadgetUrl) || StringUtil.isNotEmpty(htmlUrl))) {
	                    if (StringUtil.isNotEmpty(htmlUrl)) {
	                        o.put("url", htmlUrl); //$NON-NLS-1$
	                    }
	                    if (StringUtil.isNotEmpty(gadgetUrl)) {
	                        o.put("gadget", gadgetUrl); //$NON-NLS-1$
	                    }
	                    if (parameters != null && parameters.size() != 0) {
	                        for (int i= 0; i < parameters.size(); i++) {
	                            Parameter param = parameters.get(i);
	                            String name = param.getName();
	                            String value = param.getValue();
	                            context.put(name, value);
	                          }
	                        o.putObject("context", context); //$NON-NLS-1$
	                      }
	                    // With gadgetUrl "g.xml" and parameter id=7, o holds gadget "g.xml" and
	                    // context {id: "7"}, and its toString result becomes the JSON part.
	                    eeJson = o.toString();
	                }
	            }
	            if (DominoLogger.ACTIONS.isTraceDebugEnabled()) {
	                DominoLogger.ACTIONS.traceDebugp(this, "eeJson", eeJson); //$NON-NLS-1$
	                DominoLogger.ACTIONS.traceDebugp(this, "eeXML", eeXml); //$NON-NLS-1$
	            }
	            try {
	                // The parts follow a fixed order of plain, JSON, XML and HTML, and each
	                // becomes the next child of the alternative entity. Null bodies are skipped,
	                // but an empty string still produces a part.
	                List<MimeBodyPartWrapper> mimePartList = buildMimePartList(plainText,eeJson, eeXml, htmlText);
	                Iterator<MimeBodyPartWrapper> keyItr = mimePartList.iterator();
	                while (keyItr.hasNext()) {
	                    MimeBodyPartWrapper mimePartWrapper = keyItr.next();
	                    MimeBodyPart mimePart = mimePartWrapper.getMimeBodyPart();
	                    MIMEEntity mime = topAlternative.createChildEntity();
	                    Stream stream = session.createStream();
	                    // The content was stored as a String by buildMimePartList, so the cast
	                    // holds for every part in the list.
	                    stream.writeText((String) mimePart.getContent());
	                    // Base64 is the default. The encodingType names are matched
	                    // case-sensitively, so "7bit" or an unknown value keeps base64. This
	                    // choice affects only the JSON and XML parts; plain text and HTML are
	                    // always quoted-printable.
	                    int encodeType = MIMEEntity.ENC_BASE64;
	                    if (StringUtil.isNotEmpty(encodingType)) {
	                        if (StringUtil.equals(encodingType, "7BIT")) {
	                            encodeType = MIMEEntity.ENC_IDENTITY_7BIT;
	                        }
	                        if (StringUtil.equals(encodingType, "8BIT")) {
	                            encodeType = MIMEEntity.ENC_IDENTITY_8BIT;
	                        }
	                        if (StringUtil.equals(encodingType, "BINARY")) {
	                            encodeType = MIMEEntity.ENC_IDENTITY_BINARY;
	                        }
	                        if (StringUtil.equals(encodingType, "QUOTED-PRINTABLE")) {
	                            encodeType = MIMEEntity.ENC_QUOTED_PRINTABLE;
	                        }
	                        if (StringUtil.equals(encodingType, "EXTENSION")) {
	                            encodeType = MIMEEntity.ENC_EXTENSION;
	                        }
	                        if (StringUtil.equals(encodingType, "NONE")) {
	                            encodeType = MIMEEntity.ENC_NONE;
	                        }
	                    }
	                    if (TEXT_PLAIN.equalsIgnoreCase(mimePartWrapper.getContentType())) {
	                        mime.setContentFromText(stream, TEXT_PLAIN, 0);
	                        mime.encodeContent(MIMEEntity.ENC_QUOTED_PRINTABLE);
	                    }
	                    else if (EMBED_JSON.equalsIgnoreCase(mimePartWrapper.getContentType())) {
	                        mime.setContentFromText(stream, EMBED_JSON, 0);
	                        mime.encodeContent(encodeType);
	                    }
	                    else if (EMBED_XML.equalsIgnoreCase(mimePartWrapper.getContentType())) {
	                        mime.setContentFromText(stream, EMBED_XML, 0);
	                        mime.encodeContent(encodeType);
	                    }
	                    else if (TEXT_HTML.equalsIgnoreCase(mimePartWrapper.getContentType())) {
	                        mime.setContentFromText(stream, TEXT_HTML, 0);
	                        mime.encodeContent(MIMEEntity.ENC_QUOTED_PRINTABLE);
	                    }
	                    // The stream and entity are recycled in each pass, which frees the Notes
	                    // objects behind them before the next part is made.
	                    stream.close();
	                    stream.recycle();
	                    mime.recycle();
	                }
	            } catch (Exception e) {
	                String userMsg = ResourceHandler.getString("MimeMessage.ErrorconstructingMIMEmail"); //$NON-NLS-1$
	                throw new FacesExceptionEx(userMsg, e);
	            }
	            // Any non-null sender counts, even an empty string, and the same value is written
	            // to every sender item below.
	            if (from != null) {
	                doc.appendItemValue("From", from); //$NON-NLS-1$
	                doc.appendItemValue("Principal", from); //$NON-NLS-1$
	                doc.appendItemValue("iNetFrom", from); //$NON-NLS-1$
	                doc.appendItemValue("$iNetPrincipal", from); //$NON-NLS-1$
	                doc.appendItemValue("SendFrom", from); //$NON-NLS-1$
	                doc.appendItemValue("AltFrom ", from); //$NON-NLS-1$
	                doc.appendItemValue("displayFrom ", from); //$NON-NLS-1$
	            }
	            
	            // The document is recycled only after send returns; after that the convert-MIME
	            // setting saved earlier is restored.
	            doc.send(false);
	            doc.recycle();
	            session.setConvertMIME(convertMime);
			} catch (NotesException e) {
				String userMsg = ResourceHandler.getString("MimeMessage.ErrorsendingMIMEmail"); //$NON-NLS-1$
				throw new FacesExceptionEx(e, userMsg);
			}
		} 
		else if (DominoLogger.ACTIONS.isTraceDebugEnabled()) {
		    String debugMsg = "Unable to send email as no To, cc, or bcc property has been specified "; //$NON-NLS-1$
		    DominoLogger.ACTIONS.traceDebugp(this, "send", debugMsg); //$NON-NLS-1$
		}
		return true;
	}

	/**
	 * @return the eeJson
	 */
	public String getEmbeddedJson() {
		return _embeddedJson;
	}

	/**
	 * @param embeddedJson
	 *            the eeJson to set
	 */
	public void setEmbeddedJson(String embeddedJson) {
		this._embeddedJson = embeddedJson;
	}
	
	/**
	 * @return embdeddedXml
	 */
	public String getEmbeddedXml() {
		return _embeddedXml;
	}
	
	/**
	 * @param embdeddedXml
	 *            the embeddedXml to set
	 */
	public void setEmbeddedXml(String embdeddedXml){
		this._embeddedXml = embdeddedXml;
	}
	
	/**
	 * @return embdeddedFormat
	 */	
	public String getEmbeddedFormat() {
		return _embeddedFormat;
	}
	
	/**
	 * @param embeddedFormat
	 *            the embeddedFormat to set
	 */
	public void setEmbeddedFormat(String embeddedFormat) {
		this._embeddedFormat  = embeddedFormat;
	}

	/**
	 * @return the to
	 */
	public String getTo() {
		return _to;
	}

	/**
	 * @param to
	 *            the to to set
	 */
	public void setTo(String to) {
		this._to = to;
	}

	/**
	 * @return the cc
	 */
	public String getCc() {
		return _cc;
	}

	/**
	 * @param cc
	 *            the cc to set
	 */
	public void setCc(String cc) {
		this._cc = cc;
	}

	/**
	 * @return the bcc
	 */
	public String getBcc() {
		return _bcc;
	}

	/**
	 * @param bcc
	 *            the bcc to set
	 */
	public void setBcc(String bcc) {
		this._bcc = bcc;
	}

	/**
	 * @return the subject
	 */
	public String getSubject() {
		return _subject;
	}

	/**
	 * @param subject
	 *            the subject to set
	 */
	public void setSubject(String subject) {
		this._subject = subject;
	}

	/**
	 * @return the from
	 */
	public String getFrom() {
		return _from;
	}

	/**
	 * @param from
	 *            the from to set
	 */
	public void setFrom(String from) {
		this._from = from;
	}

	/**
	 * @return the bodyPlain
	 */
	public String getBodyPlain() {
		return _bodyPlain;
	}

	/**
	 * @param bodyPlain
	 *            the bodyPlain to set
	 */
	public void setBodyPlain(String bodyPlain) {
		this._bodyPlain = bodyPlain;
	}

	/**
	 * @return the bodyHtml
	 */
	public String getBodyHtml() {
		return _bodyHtml;
	}

	/**
	 * @param bodyHtml
	 *            the bodyHtml to set
	 */
	public void setBodyHtml(String bodyHtml) {
		this._bodyHtml = bodyHtml;
	}

	/**
	 * @return the gadgetUrl
	 */
	public String getGadgetUrl() {
		return _gadgetUrl;
	}

	/**
	 * @param gadgetUrl
	 *            the gadgetUrl to set
	 */
	public void setGadgetUrl(String gadgetUrl) {
		this._gadgetUrl = gadgetUrl;
	}

	/**
	 * @return the htmlUrl
	 */
	public String getHtmlUrl() {
		return _htmlUrl;
	}

	/**
	 * @param htmlUrl
	 *            the htmlUrl to set
	 */
	public void setHtmlUrl(String htmlUrl) {
		this._htmlUrl = htmlUrl;
	}

	/**
	 * @param _encodingType
	 *            the encodingType to set
	 */
	public void setEncodingType(String _encodingType) {
		this._encodingType = _encodingType;
	}

	/**
	 * @return the encodingType
	 */
	public String getEncodingType() {
		return _encodingType;
	}
	
    /**
     * @return the eeContext
     */
    public List<Parameter> getEeContext() {
        return _eeContext;
    }
    
    /**
     * @param eeContext
     *            the eeContext to set
     */ 
    public void setEeContext(List<Parameter> eeContext) {
        this._eeContext = eeContext;
    }

	/**
	 * @return the importance
	 */
	public String getImportance() {
		return _importance;
	}

	/**
	 * @param importance the importance to set
	 */
	public void setImportance(String importance) {
		this._importance = importance;
	}

	/**
	 * @return the markSubjectConfidential
	 */
	public boolean isMarkSubjectConfidential() {
		return _markSubjectConfidential;
	}

	/**
	 * @param markSubjectConfidential the markSubjectConfidential to set
	 */
	public void setMarkSubjectConfidential(boolean markSubjectConfidential) {
		this._markSubjectConfidential = markSubjectConfidential;
	}

	/**
	 * @return the deliveryPriority
	 */
	public String getDeliveryPriority() {
		return _deliveryPriority;
	}

	/**
	 * @param deliveryPriority the deliveryPriority to set
	 */
	public void setDeliveryPriority(String deliveryPriority) {
		this._deliveryPriority = deliveryPriority;
	}

	/**
	 * @return the preventCopying
	 */
	public boolean isPreventCopying() {
		return _preventCopying;
	}

	/**
	 * @param preventCopying the preventCopying to set
	 */
	public void setPreventCopying(boolean preventCopying) {
		this._preventCopying = preventCopying;
	}

	/**
	 * @return the encrypt
	 */
	public boolean isEncrypt() {
		return _encrypt;
	}

	/**
	 * @param encrypt the encrypt to set
	 */
	public void setEncrypt(boolean encrypt) {
		this._encrypt = encrypt;
	}

	/**
	 * @return the signMail
	 */
	public boolean isSignMail() {
		return _signMail;
	}

	/**
	 * @param signMail the signMail to set
	 */
	public void setSignMail(boolean signMail) {
		this._signMail = signMail;
	}

	MimeMultipart relatedMulitpart;
	MimeMultipart alternativeMultipart;
	
    /**
     * Convert JsonJavaObject to a valid JSON format (using JavaScript encoding)
     */
    private static class JSStringGenerator extends JsonGenerator.StringGenerator {
        private Object rootObject;
        
        public JSStringGenerator(JsonFactory factory, Object rootObject) {
            super(factory,true);
            this.rootObject = rootObject;
        }
        @Override
        public String toString() {
            // b is the buffer inherited from the parent generator, so this returns the text
            // written so far.
            return b.toString();
        }
        public void out(char c) throws IOException {
            switch(c) {
                case '\b': b.append("\\b");  break;
                case '\f': b.append("\\f");  break;
                case '\n': b.append("\\n");  break;
                case '\r': b.append("\\r");  break;
                case '\t': b.append("\\t");  break;
                case '\"': b.append("\\\"");  break;
                case '\'': b.append("\\'");  break;
                case '\\': b.append("\\\\"); break;
                default: {
                    if (c >= ' ' && c <= '~') {
                        b.append(c);
                    } else {
                        b.append("\\u");
                        b.append(StringUtil.toUnsignedHex(c, 4));
                    }
                }
            }
        }
        public void out(String s) throws IOException {
            int length = s.length();
            for(int i=0; i<length; i++) {
                // Every character is routed through out(char), so strings get the same escaping as
                // single characters.
                out(s.charAt(i));
            }
        }
        @Override
        protected void startObject(Object object) throws IOException, JsonException {
            // The test compares identity, not equals, so only the exact root instance is skipped;
            // nested objects, even equal ones, still get their start and end output.
            if(object!=rootObject) {
                super.startObject(object);
            }
        }
        @Override
        protected void endObject(Object object) throws IOException, JsonException {
            if(object!=rootObject) {
                super.endObject(object);
            }
        }
    }

    /**
     * Builds one part for each non-null input in the order plain, JSON, XML, HTML, which sets the
     * order of the alternatives in the mail. It returns an empty list when all four are null, and
     * then the alternative entity gets no children.
     */
    private static List<MimeBodyPartWrapper> buildMimePartList(String plain,String eeJson, String eeXml, String html) throws Exception {
        List<MimeBodyPartWrapper> mimePartList = new ArrayList<MimeBodyPartWrapper>();
        
        if (plain != null) {
            MimeBodyPart plainPart = new MimeBodyPart();
            plainPart.setContent(plain, TEXT_PLAIN);
            mimePartList.add(new MimeBodyPartWrapper(plainPart, TEXT_PLAIN));
        }
        if (eeJson != null) {
            MimeBodyPart eeJsonPart = new MimeBodyPart();
            eeJsonPart.setContent(eeJson, EMBED_JSON);
            mimePartList.add(new MimeBodyPartWrapper(eeJsonPart, EMBED_JSON));
        }
        if (eeXml != null) {
            MimeBodyPart eeXmlPart = new MimeBodyPart();
            eeXmlPart.setContent(eeXml, EMBED_XML);
            mimePartList.add(new MimeBodyPartWrapper(eeXmlPart, EMBED_XML));
        }
        if(html != null) {
            MimeBodyPart htmlPart = new MimeBodyPart();
            htmlPart.setContent(html, TEXT_HTML);
            mimePartList.add(new MimeBodyPartWrapper(htmlPart, TEXT_HTML));
        }
        return mimePartList;
    }
    
    /**
     * Pairs each part with the type string it was built with, so send() can choose the type and
     * encoding by comparing strings instead of reading the part's headers.
     */
    private static class MimeBodyPartWrapper {
        private MimeBodyPart _mimeBodyPart;
        private String _contentType;
        public MimeBodyPartWrapper(MimeBodyPart mimeBodyPart, String contentType) {
            this._mimeBodyPart = mimeBodyPart;
            this._contentType = contentType;
        }              
        public MimeBodyPart getMimeBodyPart() {
            return _mimeBodyPart;
        }
        public String getContentType() {
            return _contentType;
        }
    }
}
