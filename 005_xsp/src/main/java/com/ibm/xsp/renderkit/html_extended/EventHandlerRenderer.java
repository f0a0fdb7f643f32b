/*
 * Turns an event handler into client script and decodes the postbacks it triggers. encodeBegin and
 * getFireEventFunction both go through processHandlers. processHandlers registers a client-side
 * function built from the computed script and the applicable client handlers. appendSubmitJS then
 * builds, for each target control, code that attaches or fires the event with partial execution
 * and refresh ids. On decode, a hidden field equal to the handler's client id queues an
 * ActionEvent and may disable validators.
 */
package com.ibm.xsp.renderkit.html_extended;

import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.FacesExceptionEx;
import com.ibm.xsp.component.FacesDataIterator;
import com.ibm.xsp.component.FacesNestedDataTable;
import com.ibm.xsp.component.FacesRefreshableComponent;
import com.ibm.xsp.component.UIEventHandler;
import com.ibm.xsp.context.FacesContextEx;
import com.ibm.xsp.event.ClientEventHandler;
import com.ibm.xsp.extsn.ResourceHandler;
import com.ibm.xsp.util.FacesUtil;
import com.ibm.xsp.util.JavaScriptUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.el.MethodBinding;
import javax.faces.event.ActionEvent;
import javax.faces.render.Renderer;

public class EventHandlerRenderer extends Renderer {
    /**
     * The string constant for the client side javascript type.
     */
    private static final String JAVASCRIPT = "text/javascript";


    @Override
    public void decode(FacesContext context, UIComponent component) {
        super.decode(context, component);

        // The hidden field carries the client id of the handler that triggered the submit.
        String hiddenValue = FacesUtil.getHiddenFieldValue(context);
        String id = component.getClientId(context);

        // if the hidden value equals the component id, fires a fake evene to simulate client side event
        if (StringUtil.equals(id, hiddenValue)) {
            // An ActionEvent is queued so that the handler's action listeners run in the later
            // lifecycle phases.
            component.queueEvent(new ActionEvent(component));
            if (context instanceof FacesContextEx) {
                // disable validation when the event handler asks for it
                UIEventHandler eventHandler = (UIEventHandler) component;
                if (eventHandler.isDisableValidators()) {
                    ((FacesContextEx) context).setDisableValidators(true);
                }
            }
        }
    }

    @Override
    public void encodeBegin(FacesContext context, UIComponent component)
        throws IOException
    {
       if (context == null || component == null)
          throw new NullPointerException();
       if (!component.isRendered())
          return;

        UIEventHandler eventHandler = (UIEventHandler) component;
        String event = eventHandler.getEvent();
        boolean submit = eventHandler.isSubmit();
        // Passing true as the last argument registers the generated code to run on load.
        processHandlers(context, eventHandler, event, submit, true);
    }

    /**
     * Returns code that fires the event instead of attaching it, and nothing is added to the
     * on-load scripts. The client-side function is still registered through addScript.
     */
    public static String getFireEventFunction(FacesContext context, UIComponent component) {
        if (context == null || component == null)
            throw new NullPointerException();

         UIEventHandler eventHandler = (UIEventHandler) component;
         String event = eventHandler.getEvent();
         boolean submit = eventHandler.isSubmit();
         String result = processHandlers(context, eventHandler, event, submit, false);

         return result;

    }

    private static String processHandlers(FacesContext context, UIEventHandler eventHandler, String event, boolean submit, boolean attachEvent) {
        ClientEventHandler[] handlers = eventHandler.getHandlers();
        MethodBinding script = eventHandler.getScript();

        // funcName stays null when there is neither a script nor handlers, so the submit code gets
        // no client function name.
        String funcName = null;

        if (script != null || handlers != null) {
            StringBuilder buff = new StringBuilder();
            // The requested name is "clientSide_" plus the event, e.g. "clientSide_onclick". The
            // name returned by startMethodJS is the one passed on to appendSubmitJS.
            funcName = JavaScriptUtil.startMethodJS(context, eventHandler, new StringBuilder("clientSide_").append(event).toString(), buff);

            // add the computed script
            if (script != null) {
                // The script binding is invoked with no arguments on each render. A null result
                // adds nothing.
                Object computedClientScript = script.invoke(context, null);
                if (computedClientScript != null) {
                    buff.append(computedClientScript.toString());
                    buff.append("\n");
                }
            }

            // add the handlers
            if (handlers != null) {
                for (int i = 0; i < handlers.length; i++) {
                    ClientEventHandler handler = handlers[i];
                    if (isApplicableHandler(handler, context)) {
                        buff.append(handler.getScript());
                        buff.append("\n");
                    }
                }
            }

            JavaScriptUtil.endMethodJS(buff);
            JavaScriptUtil.addScript(buff.toString());
        }

        StringBuilder buff = new StringBuilder();
        appendSubmitJS(context, eventHandler, true, buff, event, funcName, attachEvent);
        String js = buff.toString();
        if (attachEvent) {
            JavaScriptUtil.addScriptOnLoad(js);
        }
        return js;
    }

    /**
     * Determine if the given client handler should be included in the client side event method for this component.
     */
    private static boolean isApplicableHandler(ClientEventHandler handler, FacesContext context) {
        // A handler with no render kit is always included, whatever its type or script. One whose
        // render kit matches the view's, ignoring case, is included only if its type is null or
        // JavaScript and its trimmed script is longer than one character. For example, ";" is
        // skipped.
        String handlerRenderKit = handler.getRenderkit();
        String currentRenderKit = context.getViewRoot().getRenderKitId();

        // If this handler has no render Kit id, it is submit in all render kits
        if (handlerRenderKit == null) {
            return true;
        } else if (handlerRenderKit.equalsIgnoreCase(currentRenderKit)) {
            String type = handler.getType();
            String script = handler.getScript();

            // Only consider this handler if its a script in the current render kit
            if ((type == null || type.equalsIgnoreCase(JAVASCRIPT)) && script != null && script.trim().length() > 1) {
                return true;
            }
        }

        return false;
    }

    private static void appendSubmitJS(FacesContext context, UIEventHandler eventHandler, boolean submitAsForm, StringBuilder buff, String event, String clientSideScriptName, boolean attachEvent) {
        String componentId = eventHandler.getClientId(context);
        boolean submit = eventHandler.isSubmit();
        UIComponent subTree = null;
        // The sub-tree component is consulted only for submitting handlers, through a cast to
        // FacesContextEx.
        if (submit) {
            subTree = ((FacesContextEx) context).getSubTreeComponent();
        }

        // Get the partial execution element id
        String execId = null;
        // In partial mode the exec id comes from the execId resolved relative to the parent, or
        // from the parent itself when none is set. An unresolvable id throws. Otherwise the
        // sub-tree's id is used, if there is one.
        if (StringUtil.equals(eventHandler.getExecMode(), "partial")) {
            UIComponent toExec = null;
            String exid = eventHandler.getExecId();
            if (StringUtil.isNotEmpty(exid)) {
                toExec = FacesUtil.getComponentFor(eventHandler.getParent(), exid);
            } else {
                toExec = eventHandler.getParent();
            }
            if (toExec == null) {
                throw new FacesExceptionEx(StringUtil.format(
                        ResourceHandler.getString("eventHandlerRenderer.Invalidcomponentidforpartialexecut"),
                        new Object[] {exid}));
            }
                execId = toExec.getClientId(context);
            } else if (subTree != null) {
                execId = subTree.getClientId(context);
            }

        // Get the partial refresh element id
        boolean partialRefresh = eventHandler.isPartialRefresh();
        String refreshId = null;
        if (partialRefresh || subTree != null) {
            if (partialRefresh) {
                // "norefresh" yields "@none". Otherwise an empty refresh id targets the enclosing
                // form and a non-empty one the component it resolves to, and an unresolvable
                // target throws.
                if (StringUtil.compareTo(eventHandler.getRefreshMode(), "norefresh") == 0) {
                    refreshId = "@none";
                } else {
                    String id = eventHandler.getRefreshId();
                    UIComponent toRefresh = null;
                    UIComponent form;
                    if (StringUtil.isEmpty(id)) {
                        form = FacesUtil.getForm(eventHandler);
                    } else {
                        form = FacesUtil.getComponentFor(eventHandler.getParent(), id);
                    }
                    if (form == null) {
                        throw new FacesExceptionEx(StringUtil.format(
                                ResourceHandler.getString("eventHandlerRenderer.Invalidcomponentidforpartialrefre"),
                                new Object[] {id}));
                    }
                    // The target may be widened to an enclosing data iterator; see
                    // getIteratorToRefresh.
                    toRefresh = getIteratorToRefresh(eventHandler, form);
                    // A nested data table refreshes through its outer table's client id, and a
                    // refreshable component through its non-child client id.
                    if (toRefresh instanceof FacesNestedDataTable) {
                        refreshId = ((FacesNestedDataTable) toRefresh).getOuterTableClientId(context);
                    } else if (toRefresh instanceof FacesRefreshableComponent) {
                        FacesRefreshableComponent refreshAble = (FacesRefreshableComponent) toRefresh;
                        refreshId =  refreshAble.getNonChildClientId(context);
                    } else {
                        refreshId = toRefresh.getClientId(context);
                    }
                }
            } else {
                // This branch is reached only when a sub-tree exists without partial refresh, so
                // subTree is non-null here.
                refreshId = subTree.getClientId(context);
            }
        }

        // Allow multiple controls
        boolean usePlainId = true;

        List<String> forIds = eventHandler.getFor();
        // With no for list, the parent's client id is used as is. Entries in an explicit list are
        // resolved relative to the handler, and unresolved entries are kept verbatim.
        if (forIds == null || forIds.isEmpty()) {
            usePlainId = false;
            forIds = new ArrayList<String>(1);
            forIds.add(eventHandler.getParent().getClientId(context));
        }

        // write the functions for each trigger
        int forCount = forIds.size();
        for (int i = 0; i < forCount; i++) {
            // Default is a client id
            String forClientId = forIds.get(i);
            if (usePlainId) {
                String plainId = forIds.get(i);
                UIComponent forComponent = FacesUtil.getComponentFor(eventHandler, plainId);
                if (forComponent != null) {
                    forClientId = forComponent.getClientId(context);
                }
            }
            // 0: immediate, 1: no validation, 2: normal validation
            int validatorMode;
            // Immediate takes precedence over disabled validators.
            if (eventHandler.isImmediate()) {
                validatorMode = 0;
            } else if (eventHandler.isDisableValidators()) {
                validatorMode = 1;
            } else {
                validatorMode = 2;
            }

            // Without partial refresh or a sub-tree, a full event is generated. Otherwise the
            // refresh id and the onStart, onComplete and onError callbacks are passed along.
            if (!partialRefresh && subTree == null) {
                // Build the JS code to fire an event
                if (attachEvent) {
                    JavaScriptUtil.appendAttachEvent(buff, componentId, forClientId, execId, event, clientSideScriptName, submit, validatorMode);
                } else {
                    JavaScriptUtil.appendFireEvent(buff, componentId, forClientId, execId, event, clientSideScriptName, submit, validatorMode);
                }
            } else {
                // Generate the client side code to post the form when this is fired with partial refresh support
                if (attachEvent) {
                    JavaScriptUtil.appendAttachPartialRefreshEvent(buff, componentId, forClientId, execId, event, clientSideScriptName, validatorMode, refreshId, eventHandler.getOnStart(), eventHandler.getOnComplete(), eventHandler.getOnError());
                } else {
                    JavaScriptUtil.appendFirePartialRefreshEvent(buff, componentId, forClientId, execId, event, clientSideScriptName, validatorMode, refreshId, eventHandler.getOnStart(), eventHandler.getOnComplete(), eventHandler.getOnError());
                }
            }
            // Newlines separate the targets' code, with none after the last; three targets give
            // two newlines.
            if (i < forCount - 1) {
                buff.append("\n");
            }
        }
    }

    /**
     * Repeatedly replaces the target with its nearest enclosing data iterator. It stops when there
     * is none, or when that iterator is the handler or one of its ancestors. For example, a
     * handler outside a repeat that targets a row refreshes the whole repeat, while a handler
     * inside the same repeat keeps the row target.
     */
    private static UIComponent getIteratorToRefresh(UIComponent event, UIComponent toRefresh) {
        while (true) {
            UIComponent itrefr = getDataIterator(toRefresh);
            // Repeat Controls must not be in the event hierachy
            if (itrefr == null || isInEventHierachy(event, itrefr)) {
                break;
            }
            toRefresh = itrefr;
        }
        return toRefresh;
    }
    private static UIComponent getDataIterator(UIComponent component) {
        // The search starts at the parent, so a component is never returned as its own iterator.
        UIComponent c = component.getParent();
        while (c != null) {
            if (c instanceof FacesDataIterator) {
                return c;
            }
            c = c.getParent();
        }
        return null;
    }
    private static boolean isInEventHierachy(UIComponent event, UIComponent component) {
        // The handler itself counts as part of its own hierarchy.
        UIComponent c = event;
        while (c != null) {
            if (c == component) {
                return true;
            }
            c = c.getParent();
        }
        return false;
    }

}
