package com.adventnet.db.persistence.metadata;

/**
 * Stand-in for the persistence framework's table definition. Callers only test whether a table
 * has one, so it carries nothing.
 */
public class TableDefinition {
}
