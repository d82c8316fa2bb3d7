/*
 * A marker interface with no members, implemented by BaseEntity.
 */
package com.music.base.entity;

public interface AppEntity {
}
