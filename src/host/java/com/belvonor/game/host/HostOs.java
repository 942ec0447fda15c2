/*
 * Host stand-in for the device's link(2): Robolectric leaves libcore's native Linux.link a no-op,
 * so android.system.Os.link makes the hard link with java.nio here, as Android does on the device;
 * the rest is Robolectric's own ShadowLinux.
 */
package com.belvonor.game.host;

import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class HostOs extends ShadowLinux {
    @Implementation
    public void link(String oldPath, String newPath) throws ErrnoException {
        try {
            Files.createLink(Paths.get(newPath), Paths.get(oldPath));
        } catch (FileAlreadyExistsException e) {
            throw new ErrnoException("link", OsConstants.EEXIST);
        } catch (IOException e) {
            throw new ErrnoException("link", OsConstants.EIO);
        }
    }
}
