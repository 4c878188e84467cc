/*
 * Empty type with only a no-argument constructor and no state.
 */
package com.raltavel.natives.aim.entity;

/**
 * Purchase records of a product. The screens only declare a field of this type and never read
 * or fill it, so it has no members.
 */
public class BuyMentEntity {

    public BuyMentEntity(){
    }
}
