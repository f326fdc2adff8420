// Stand-in for the Paper server API (not the real server): one signed property of a game profile.
package com.mojang.authlib.properties;

public record Property(String name, String value, String signature) {
}
