package eu.raltavio.creditauthority.core.model;

/**
 * Kind of step recorded in the audit trail.
 */
public enum ECreditAuditEventType {
    PACK_IMPORTED,
    CREDIT_RESERVED,
    CREDIT_CONSUMED,
    CREDIT_RELEASED
}
