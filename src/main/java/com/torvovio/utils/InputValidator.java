/*
 * Static checks and clean-ups for user-supplied text such as names, messages, mail, notes and UUID
 * strings. Each isValid method returns false rather than throwing, and null or empty input passes
 * only for the optional fields: subject, nickname, note and party name.
 */
package com.torvovio.utils;

import java.util.UUID;

public final class InputValidator {
    
    public static final int MAX_MESSAGE_LENGTH = 500;
    public static final int MAX_SUBJECT_LENGTH = 128;
    public static final int MAX_MAIL_CONTENT_LENGTH = 2000;
    public static final int MAX_PLAYER_NAME_LENGTH = 16;
    public static final int MIN_PLAYER_NAME_LENGTH = 3;
    public static final int MAX_NICKNAME_LENGTH = 32;
    public static final int MAX_NOTE_LENGTH = 256;
    public static final int MAX_GROUP_NAME_LENGTH = 32;
    public static final int MAX_PARTY_NAME_LENGTH = 32;
    
    private InputValidator() {
    }
    
    /**
     * Requires 3 to 16 characters of ASCII letters, digits or underscore only; for example "ab"
     * fails on length and "Steve-1" fails on the hyphen.
     */
    public static boolean isValidPlayerName(String name) {
        if (name == null || name.isEmpty()) {
            return false;
        }
        if (name.length() < MIN_PLAYER_NAME_LENGTH || name.length() > MAX_PLAYER_NAME_LENGTH) {
            return false;
        }
        return name.matches("^[a-zA-Z0-9_]+$");
    }
    
    public static boolean isValidMessage(String message) {
        if (message == null || message.isEmpty()) {
            return false;
        }
        return message.length() <= MAX_MESSAGE_LENGTH;
    }
    
    /**
     * A null subject counts as valid, so the subject is optional; an empty string also passes the
     * length check.
     */
    public static boolean isValidSubject(String subject) {
        if (subject == null) {
            return true;
        }
        return subject.length() <= MAX_SUBJECT_LENGTH;
    }
    
    public static boolean isValidMailContent(String content) {
        if (content == null || content.isEmpty()) {
            return false;
        }
        return content.length() <= MAX_MAIL_CONTENT_LENGTH;
    }
    
    /**
     * Strips ASCII control characters except tab, line feed and carriage return, plus DEL and the
     * section sign; null becomes an empty string.
     */
    public static String sanitize(String input) {
        if (input == null) {
            return "";
        }
        return input.replaceAll("[\\x00-\\x08\\x0B-\\x0C\\x0E-\\x1F\\x7F\\u00A7]", "");
    }
    
    /**
     * Keeps the first maxLength chars; null becomes an empty string, and a negative maxLength with
     * non-null input makes substring throw.
     */
    public static String truncate(String input, int maxLength) {
        if (input == null) {
            return "";
        }
        if (input.length() <= maxLength) {
            return input;
        }
        return input.substring(0, maxLength);
    }
    
    /**
     * Empty or null means no nickname and is valid; otherwise at most 32 chars with none of the
     * control characters that sanitize removes, though the section sign is allowed here.
     */
    public static boolean isValidNickname(String nickname) {
        if (nickname == null || nickname.isEmpty()) {
            return true;
        }
        if (nickname.length() > MAX_NICKNAME_LENGTH) {
            return false;
        }
        return !nickname.matches(".*[\\x00-\\x08\\x0B-\\x0C\\x0E-\\x1F\\x7F].*");
    }
    
    public static boolean isValidNote(String note) {
        if (note == null || note.isEmpty()) {
            return true;
        }
        return note.length() <= MAX_NOTE_LENGTH;
    }
    
    /**
     * Unlike party names, a group name is required and limited to letters, digits, underscore,
     * space and hyphen.
     */
    public static boolean isValidGroupName(String groupName) {
        if (groupName == null || groupName.isEmpty()) {
            return false;
        }
        if (groupName.length() > MAX_GROUP_NAME_LENGTH) {
            return false;
        }
        return groupName.matches("^[a-zA-Z0-9_ -]+$");
    }
    
    public static boolean isValidPartyName(String partyName) {
        if (partyName == null || partyName.isEmpty()) {
            return true;
        }
        if (partyName.length() > MAX_PARTY_NAME_LENGTH) {
            return false;
        }
        return !partyName.matches(".*[\\x00-\\x08\\x0B-\\x0C\\x0E-\\x1F\\x7F].*");
    }
    
    /**
     * Validity is whatever UUID.fromString accepts without throwing IllegalArgumentException.
     */
    public static boolean isValidUUID(String uuid) {
        if (uuid == null || uuid.isEmpty()) {
            return false;
        }
        try {
            UUID.fromString(uuid);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
