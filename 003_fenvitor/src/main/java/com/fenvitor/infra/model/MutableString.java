/*
 * Mutable holder for a renderer version, a list of camera names and a map of render settings, with
 * Lombok generating accessors, equals, hashCode and toString.
 */
package com.fenvitor.infra.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.ToString;

@ToString
@Data
public class MutableString {
    private String rendererVersion;
    private List<String> cameraNames = new ArrayList<>();
    private Map<String, Object> renderSetting = new HashMap<>();
    private boolean settingsOutputExists = false;

    public MutableString() {
        // Each new instance starts with this one camera entry.
        cameraNames.add("Active View");
    }

    public void addCameraName(String camera) {
        cameraNames.add(camera);
    }

    /**
     * Only when settingsOutputExists is false, writes zero and empty-string defaults, overwriting
     * any values already stored under these five keys.
     */
    public void addRenderSetting() {
        if (!settingsOutputExists) {
            renderSetting.put("img_width", 0);
            renderSetting.put("img_height", 0);
            renderSetting.put("startFrame", 0);
            renderSetting.put("endFrame", 0);
            renderSetting.put("img_file", "");
        }
    }
}
