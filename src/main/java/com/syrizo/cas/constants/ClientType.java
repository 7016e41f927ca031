/*
 * Maps a client-type string to one of two enum constants, ignoring case.
 */
package com.syrizo.cas.constants;

/**
 * 客户端类型，目前只有两种
 */
public enum ClientType {
    MOB_OA("移动OA客户端"),
    PC_IM("PC-IM客户端");

    private String description;


    ClientType(String description) {
        this.description = description;
    }

    public static ClientType get(String type) {
        for (ClientType clientType : ClientType.values()) {
             if(clientType.name().equalsIgnoreCase(type)) {
                 return clientType;
             }
        }
        // Any unmatched or null type falls back to MOB_OA, so "pc_im" gives PC_IM but "web" gives
        // MOB_OA.
        return MOB_OA;
    }
}
