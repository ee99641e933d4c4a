/*
 * Gson type token that carries the ChatMessage type for reflective deserialization.
 */
package com.elvovik.manage.agency

import com.google.gson.reflect.TypeToken
import com.elvovik.manage.agency.model.ChatMessage

class ChatMessageTypeToken : TypeToken<ChatMessage>()
