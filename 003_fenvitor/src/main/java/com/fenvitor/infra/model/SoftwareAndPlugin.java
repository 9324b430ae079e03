/*
 * Plain Lombok data holder for the software list, where each software entry carries its own plugin
 * list; the nesting follows the JSON shape, so renaming a field changes the serialized key.
 */
package com.fenvitor.infra.model;

import java.util.List;

import lombok.Data;

/**
 * 软件及插件信息，序列化为 {"environment":[{"software":"scft","plugins":[{"name":"kkk","version":"1.1.0"}]}]}
 */
@Data
public class SoftwareAndPlugin {

    private List<SoftwareEnvironment> environment;

    @Data
    public static class SoftwareEnvironment {
        /**
         * 软件名
         */
        private String software;
        private List<Plugin> plugins;
    }

    @Data
    public static class Plugin {
        /**
         * 插件名
         */
        private String name;
        private String version;
    }
}
