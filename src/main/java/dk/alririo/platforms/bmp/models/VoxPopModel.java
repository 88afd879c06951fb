/*
 * Groups a vox pop question with its answer options, two display mode codes and a multiple-vote
 * flag, and parcels the whole tree so it can pass between Android components. Answers travel as a
 * typed list rebuilt through VoxPopAnswerModel.CREATOR, and the question travels as its own
 * Parcelable. The fields in the Parcel constructor and writeToParcel must stay in the same order.
 */
package dk.alririo.platforms.bmp.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class VoxPopModel implements Parcelable {
	private boolean allowMultipleVotes = false;
	/**
	 * Created here, so addAnswer and readTypedList always have a list to fill; getAnswers returns
	 * this same list, and callers who change it change the model.
	 */
	private List<VoxPopAnswerModel> answers = new ArrayList<VoxPopAnswerModel>();
	private int voxPopId;
	private int displayQuestionMode;
	private int displayResultsMode;
	private VoxPopQuestionModel question;

	/**
	 * Two pairs of int codes; nothing in this class checks that displayQuestionMode or
	 * displayResultsMode holds one of them.
	 */
	public static final int DISPLAY_MODE_RADIO_BUTTONS = 0;
	public static final int DISPLAY_MODE_SLIDER = 1;

	public static final int DISPLAY_ANSWER_HORIZONTAL = 0;
	public static final int DISPLAY_ANSWER_VERTICAL = 1;

	public void setVoxPopId(int voxPopId) {
		this.voxPopId = voxPopId;
	}
	public void setAllowMultipleVotes(boolean allowMultipleVotes) {
		this.allowMultipleVotes = allowMultipleVotes;
	}
	public void setDisplayQuestionMode(int displayQuestionMode) {
		this.displayQuestionMode = displayQuestionMode;
	}
	public void setDisplayResultsMode(int displayResultsMode) {
		this.displayResultsMode = displayResultsMode;
	}
	public void setQuestion(VoxPopQuestionModel question) {
		this.question = question;
	}	
	public void addAnswer(VoxPopAnswerModel answer) {
		if(answers!=null) {
			answers.add(answer);
		}
	}

	public boolean getAllowMultipleVotes() {
		return allowMultipleVotes;
	}
	public List<VoxPopAnswerModel> getAnswers() {
		return answers;
	}
	public int getVoxPopId() {
		return voxPopId;
	}
	public int getDisplayQuestionMode() {
		return displayQuestionMode;
	}
	public int getDisplayResultsMode() {
		return displayResultsMode;
	}
	public VoxPopQuestionModel getQuestion() {
		return question;
	}

    public VoxPopModel() {}

    public VoxPopModel(Parcel in) {
        this.voxPopId = in.readInt();
        this.displayQuestionMode = in.readInt();
        this.displayResultsMode = in.readInt();
        // readTypedList fills the list made at field initialisation instead of replacing it, and
        // each element is rebuilt with the answer model's CREATOR.
        in.readTypedList(this.answers, VoxPopAnswerModel.CREATOR);
        // The flag is stored as one byte, 1 for true and 0 for false, so any other byte reads back
        // as false.
        this.allowMultipleVotes = in.readByte() == 1;
        // The question class's loader lets the Parcel find that class when it rebuilds the
        // question; a null written by writeParcelable reads back as null.
        this.question = in.readParcelable(VoxPopQuestionModel.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.voxPopId);
        dest.writeInt(this.displayQuestionMode);
        dest.writeInt(this.displayResultsMode);
        dest.writeTypedList(this.answers);
        dest.writeByte(this.allowMultipleVotes ? (byte) 1 : (byte) 0);
        dest.writeParcelable(this.question, flags);
    }

    public static final Creator<VoxPopModel> CREATOR = new Creator<VoxPopModel>() {
        @Override
        public VoxPopModel createFromParcel(Parcel source) {
            return new VoxPopModel(source);
        }

        @Override
        public VoxPopModel[] newArray(int size) {
            return new VoxPopModel[size];
        }
    };
}
