parcelable android.os.Bundle;
parcelable android.net.Uri;
parcelable android.content.ContentValues;
