// Stand-in for the Paper server API (not the real server): a player's account id, name and signed
// properties (the skin), keyed by property name.
package com.mojang.authlib;

import com.mojang.authlib.properties.Property;

import java.util.Map;
import java.util.UUID;

public record GameProfile(UUID id, String name, Map<String, Property> properties) {
}
