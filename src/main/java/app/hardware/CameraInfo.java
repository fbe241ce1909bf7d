/*
 * Reads the characteristics of every camera once, expands logical cameras into their physical
 * ones, and records which cameras can run together. It then builds a CameraInfo2 for each camera
 * and sorts the video and depth lists. The lists and maps are filled only in the constructor; the
 * Holder creates the one shared instance.
 */
package app.hardware;

import static android.os.Build.VERSION.SDK_INT;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build.VERSION_CODES;
import android.util.Log;

import app.context.AppContextHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Snapshot of the device cameras, built once in the constructor: every listed camera and every
 * physical camera that only a logical camera names, with the video and depth channels ranked best
 * first by CameraInfo2.SortKey.
 */
public final class CameraInfo
{

    public final CameraManager cameraManager;

    // Listed cameras in list order, then the unlisted physical cameras
    public final List<CameraInfo2> cameras = new ArrayList<>();

    public final Map<String, CameraInfo2> camerasById = new HashMap<>();

    // Backward-compatible cameras, best first
    public final List<CameraInfo2> videoChannels = new ArrayList<>();

    // Cameras with depth output, best first
    public final List<CameraInfo2> depthChannels = new ArrayList<>();

    public final boolean videoSupported;

    public final boolean depthSupported;

    // Best video and best depth camera, null when there is none
    public final CameraInfo2 primaryInfo;

    public final CameraInfo2 secondaryInfo;

    public CameraInfo()
    {
        cameraManager = (CameraManager) AppContextHolder.Holder.INSTANCE.application.getSystemService(Context.CAMERA_SERVICE);

        try
        {
            // listedIds is a separate set because ids grows while physical cameras are added to
            // it.
            HashSet<String> listedIds = new HashSet<>(Arrays.asList(cameraManager.getCameraIdList()));
            List<String> ids = new ArrayList<>(Arrays.asList(cameraManager.getCameraIdList()));
            Map<String, CameraCharacteristics> characteristics = new HashMap<>();
            Map<String, Set<String>> physicalIds = new HashMap<>();
            // The logical cameras that name each physical camera
            Map<String, Set<String>> logicalIds = new HashMap<>();

            // The list grows while it is walked, so physical cameras of physical cameras are read too
            for(int i = 0; i < ids.size(); i++)
            {
                String id = ids.get(i);
                CameraCharacteristics chars = cameraManager.getCameraCharacteristics(id);
                // Before Android P no physical ids are read, so every camera counts as a plain
                // camera.
                Set<String> physical = SDK_INT >= VERSION_CODES.P ? chars.getPhysicalCameraIds() : Collections.emptySet();
                characteristics.put(id, chars);
                physicalIds.put(id, physical);

                for(String physicalId: physical)
                {
                    // A physical camera that was already seen is not added again, so the walk ends
                    // even when two logical cameras share one.
                    if(!ids.contains(physicalId))
                    {
                        ids.add(physicalId);
                    }
                    // Every logical camera naming this id is recorded, also when the physical
                    // camera is listed itself.
                    logicalIds.computeIfAbsent(physicalId, k -> new HashSet<>()).add(id);
                }
            }

            // Each camera is linked with every camera of the combinations that hold it
            Map<String, Set<String>> concurrentIds = new HashMap<>();
            if(SDK_INT >= VERSION_CODES.R)
            {
                // Example: the combinations {0,1} and {0,2} give 0 linked to {0,1,2}, 1 to {0,1}
                // and 2 to {0,2}; each set also holds the camera itself.
                for(Set<String> combination: cameraManager.getConcurrentCameraIds())
                {
                    for(String id: combination)
                    {
                        concurrentIds.computeIfAbsent(id, k -> new HashSet<>()).addAll(combination);
                    }
                }
            }

            for(String id: ids)
            {
                // physicalIds always has an entry here, since the first loop walked the same ids.
                CameraInfo2 info = new CameraInfo2(id, characteristics.get(id), listedIds, physicalIds.get(id),
                        concurrentIds.getOrDefault(id, Collections.emptySet()), logicalIds.getOrDefault(id, Collections.emptySet()));
                cameras.add(info);
                camerasById.put(id, info);

                if(info.backwardCompatible)
                {
                    videoChannels.add(info);
                }

                if(info.depthOutput)
                {
                    depthChannels.add(info);
                }
            }
        }
        catch(CameraAccessException e)
        {
            // After a failure the lists keep whatever was added, possibly nothing, and the fields
            // below are still set.
            Log.e("CameraInfo", "Could not read the cameras", e);
        }

        // The comparator swaps a and b, so the list is sorted highest key first; List.sort is
        // stable, so ties keep the camera order.
        videoChannels.sort((a, b) -> CameraInfo2.SortKey.compare(b.sortKey, a.sortKey));
        depthChannels.sort((a, b) -> CameraInfo2.SortKey.compare(b.sortKey, a.sortKey));

        videoSupported = !videoChannels.isEmpty();
        depthSupported = !depthChannels.isEmpty();
        primaryInfo = videoSupported ? videoChannels.get(0) : null;
        secondaryInfo = depthSupported ? depthChannels.get(0) : null;
    }

    /**
     * Built once, on the first access to instance. The app context must already be set at that
     * point.
     */
    public static final class Holder {
        /**
         * The instance is created on the first access to it.
         */
        public static final CameraInfo instance = new CameraInfo();
    }
}
