/*
 * Holds one setting, whether the database is encrypted, in a form Gson can read and write; an
 * instance comes from the no-argument constructor and the setter, or from the nested builder.
 */
package dk.alririo.platforms.bmp.config;

import com.google.gson.annotations.SerializedName;

public class Config
{
    /**
     * The stored JSON key is fixed here, so renaming the field keeps saved settings readable.
     */
    @SerializedName("isDbEncrypted")
    private boolean isDbEncrypted = false;

    public Config()
    {
    }

    public Config(ConfigBuilder builder)
    {
        // The builder's flag is also false unless set.
        this.isDbEncrypted = builder.isDbEncrypted;
    }

    public void setDbEncrypted(boolean isDbEncrypted)
    {
        this.isDbEncrypted = isDbEncrypted;
    }
    
    public boolean isDbEncrypted()
    {
        return isDbEncrypted;
    }

    public static class ConfigBuilder
    {
        private boolean isDbEncrypted;

        public ConfigBuilder setIsDbEncrypted(boolean value)
        {
            isDbEncrypted = value;
            return this;
        }

        public Config build()
        {
            return new Config(this);
        }
    }
}
