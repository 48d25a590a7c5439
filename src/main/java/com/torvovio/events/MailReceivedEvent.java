package com.torvovio.events;

import com.torvovio.models.Mail;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired after a mail is stored for its receiver; carries the new mail itself.
 */
public class MailReceivedEvent extends Event {
    /**
     * One list shared by every MailReceivedEvent, which is what both handler methods return.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    
    private final Mail mail;
    
    public MailReceivedEvent(Mail mail) {
        // The no-argument Event constructor marks this event synchronous, so it must be fired from
        // the main thread.
        this.mail = mail;
    }
    
    public Mail getMail() {
        return mail;
    }
    
    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }
    
    /**
     * Bukkit finds handlers through this static method, so it must share the instance returned by
     * getHandlers.
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
