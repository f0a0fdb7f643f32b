package com.ibm.xsp.context;

import java.util.Map;

/**
 * A conversation: data kept between the requests of one browser window.
 */
public interface Conversation {

	Map<String,Object> getConversationMap();
}
